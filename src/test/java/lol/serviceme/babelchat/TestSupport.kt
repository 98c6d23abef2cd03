/*
 * Shared test helpers: sample price data read once, a poll loop that drives Robolectric's main
 * looper, and a reset of the cached view-model factory.
 */
package lol.serviceme.babelchat

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import java.io.File
import lol.serviceme.babelchat.stubs.PriceTable
import org.robolectric.Shadows.shadowOf

/**
 * The path is relative to the test's working directory.
 */
val samplePrices: PriceTable = PriceTable.fromJson(File("stubs/prices.json").readText())

/** Runs the main looper until the condition holds; the app's network work runs on other threads. */
fun awaitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        // The deadline is checked before each idle, so a condition that never holds fails with
        // this message instead of hanging the test.
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMillis ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Robolectric gives each test a new Application where a phone has one per process, and the view
 * model factory keeps the first it saw: each test that opens MainActivity starts it anew.
 */
fun newAppProcess() {
    // The next viewModels() call then builds a factory for the current Application.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }
        .set(null, null)
}
