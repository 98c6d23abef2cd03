package lol.serviceme.babelchat

import android.os.Looper
import java.io.File
import lol.serviceme.babelchat.stubs.PriceTable
import org.robolectric.Shadows.shadowOf

val samplePrices: PriceTable = PriceTable.fromJson(File("stubs/prices.json").readText())

/** Runs the main looper until the condition holds; the app's network work runs on other threads. */
fun awaitUntil(timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMillis ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
