// The README's start command (mvn -B test -Dtest=AppStart): the app as its users run it, with
// Robolectric as the phone and the stand-in servers up, the sample prices from stubs/prices.json.
// A widget is placed on the home screen, MainActivity is opened with the OPEN_METALS intent, and
// what the screen and the widget show is written to target/screen.png and target/widget.png.
package lol.serviceme.babelchat.stubs

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import lol.serviceme.babelchat.MainActivity
import lol.serviceme.babelchat.data.Constants
import lol.serviceme.babelchat.data.MetalPriceRepository
import lol.serviceme.babelchat.widget.MetalPriceWidgetProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val table = PriceTable.fromJson(File("stubs/prices.json").readText())
        PriceServer(table).start().use {
            ChatServer().start().use {
                val app = ApplicationProvider.getApplicationContext<Application>()
                HostDevice.goOnline(app)
                val widgetId = placeWidget(app, widthDp = 320, heightDp = 320)
                val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Constants.OPEN_METALS_ACTION))
                    .setup().get()
                val deadline = System.currentTimeMillis() + 30_000
                while (MetalPriceRepository(app).loadCached() == null && System.currentTimeMillis() < deadline) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                    Thread.sleep(50)
                }
                repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
                val widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId)
                val density = app.resources.displayMetrics.density
                widget.measure(
                    View.MeasureSpec.makeMeasureSpec((320 * density).toInt(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec((320 * density).toInt(), View.MeasureSpec.EXACTLY),
                )
                widget.layout(0, 0, widget.measuredWidth, widget.measuredHeight)
                writePng(activity.window.decorView, File("target/screen.png"))
                writePng(widget, File("target/widget.png"))
            }
        }
    }

    /** Binds a widget of the given size and sends the update broadcast a launcher sends. */
    private fun placeWidget(app: Application, widthDp: Int, heightDp: Int): Int {
        val provider = ComponentName(app, MetalPriceWidgetProvider::class.java)
        val appWidgetManager = AppWidgetManager.getInstance(app)
        // The id is fixed at 1 and bound through the Robolectric shadow, whereas on a phone a
        // launcher first allocates the id from its AppWidgetHost and then gets the binding
        // granted.
        val widgetId = 1
        shadowOf(appWidgetManager).bindAppWidgetId(widgetId, provider)
        appWidgetManager.updateAppWidgetOptions(
            widgetId,
            Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
            },
        )
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)),
        )
        return widgetId
    }

    private fun writePng(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${file.absolutePath}")
    }
}
