/*
 * Drives MetalPriceWidgetProvider with the broadcasts a launcher and the system send, then reads
 * the view that Robolectric's AppWidgetManager shadow holds for the widget. Every test starts
 * online with PriceServer serving samplePrices. place binds an id, stores its size and sends the
 * update. resize stores a new size and sends the options change. broadcast idles the main looper
 * so onReceive has run before any check. Fetched prices arrive later, so tests wait with
 * awaitUntil, while redraws from the cache are checked right after the broadcast. server.requests
 * shows whether a broadcast reached the network, and the shadow AlarmManager shows the periodic
 * alarm.
 */
package lol.serviceme.babelchat.widget

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import lol.serviceme.babelchat.MainActivity
import lol.serviceme.babelchat.R
import lol.serviceme.babelchat.awaitUntil
import lol.serviceme.babelchat.data.Constants
import lol.serviceme.babelchat.data.MetalPriceDetail
import lol.serviceme.babelchat.data.MetalPriceRepository
import lol.serviceme.babelchat.data.MetalPriceSnapshot
import lol.serviceme.babelchat.samplePrices
import lol.serviceme.babelchat.stubs.HostDevice
import lol.serviceme.babelchat.stubs.PriceServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class MetalPriceWidgetProviderTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = PriceServer(samplePrices)
    private val appWidgetManager = AppWidgetManager.getInstance(app)
    private val provider = ComponentName(app, MetalPriceWidgetProvider::class.java)
    /**
     * A getter, so each read sees the alarms scheduled at that moment rather than a list taken
     * when the test began.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Before
    fun setUp() {
        HostDevice.goOnline(app)
        server.start()
    }

    @After
    fun tearDown() = server.close()

    private fun broadcast(intent: Intent) {
        // setComponent makes the broadcast explicit, so only the provider receives it. Idling the
        // main looper then runs its onReceive before the caller checks anything.
        app.sendBroadcast(intent.setComponent(provider))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Only the minimum width and height are set, in dp.
     */
    private fun size(widthDp: Int, heightDp: Int) = Bundle().apply {
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
        putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
    }

    /** Places a widget as a launcher does: binds it, gives its size, sends the update. */
    private fun place(widthDp: Int, heightDp: Int, id: Int = 1): Int {
        shadowOf(appWidgetManager).bindAppWidgetId(id, provider)
        // The size is stored before the update broadcast, so it is already in the options when the
        // provider first draws.
        appWidgetManager.updateAppWidgetOptions(id, size(widthDp, heightDp))
        broadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return id
    }

    private fun resize(id: Int, widthDp: Int, heightDp: Int) {
        appWidgetManager.updateAppWidgetOptions(id, size(widthDp, heightDp))
        // The intent carries the same size that updateAppWidgetOptions just stored.
        broadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size(widthDp, heightDp)),
        )
    }

    /** What the launcher shows: null until the provider first draws the widget. */
    private fun view(id: Int): View? = shadowOf(appWidgetManager).getViewFor(id)

    /**
     * Walks the view tree depth first in child order and collects every TextView's text. A null
     * view, as before the first draw, gives an empty list.
     */
    private fun texts(view: View?): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Empty when the widget is not drawn yet or has no status view, so waits on it keep polling.
     */
    private fun status(id: Int) = view(id)?.findViewById<TextView>(R.id.widget_status)?.text?.toString().orEmpty()

    /**
     * The status starts with 数据更新： once prices are shown, unlike the placeholder text in
     * withNoDataAtAllThePlaceholderShows.
     */
    private fun awaitDrawn(id: Int) = awaitUntil { status(id).startsWith("数据更新：") }

    /** Lays the widget out at its size as the launcher does: every price row whole, the status on one line. */
    private fun assertEverythingFits(id: Int, widthDp: Int, heightDp: Int) {
        val widget = view(id)!!
        val density = app.resources.displayMetrics.density
        fun exactly(px: Int) = View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY)
        // Converts sizes from dp with the display density, e.g. 320 dp at density 2.0 gives
        // exactly 640 px each way.
        widget.measure(exactly((widthDp * density).toInt()), exactly((heightDp * density).toInt()))
        widget.layout(0, 0, widget.measuredWidth, widget.measuredHeight)
        val container = widget.findViewById<ViewGroup>(R.id.widget_metal_container)
        val rows = (0 until container.childCount).map { container.getChildAt(it) }
        // Records each row's bottom and height as laid out, before the rows are measured again
        // below.
        val laidOut = rows.map { it.bottom to it.height }
        val status = widget.findViewById<TextView>(R.id.widget_status)
        // The status text, measured with its own paint, must not be wider than the view, or it
        // would not fit on one line.
        assertTrue("status at ${widthDp}x$heightDp", status.paint.measureText(status.text.toString()) <= status.width)
        assertTrue(rows.isNotEmpty())
        rows.zip(laidOut).forEach { (row, shown) ->
            val (bottom, height) = shown
            // Measures the row at its own width with unbounded height to get the height it asks
            // for. A laid-out height different from that means the row was squeezed.
            row.measure(exactly(row.width), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            assertEquals("row of ${texts(row)} at ${widthDp}x$heightDp", row.measuredHeight, height)
            // A bottom below the container's height means the row is cut off.
            assertTrue("row of ${texts(row)} at ${widthDp}x$heightDp", bottom <= container.height)
        }
    }

    @Test
    fun aPlacedWidgetSchedulesTheAlarmAndDrawsFetchedPrices() {
        val id = place(320, 320)
        awaitDrawn(id)
        // Expects exactly one alarm, repeating every 10 × 60 × 1000 = 600 000 ms.
        assertEquals(listOf(10 * 60 * 1000L), alarms.map { it.intervalMs })
        val shown = texts(view(id))
        // The widget writes 958.6 where the screen shows 958.60, and texts are matched exactly.
        listOf("人民币换泰铢", "4.51", "黄金", "958.6", "฿4325.89", "+0.42%", "伦敦金", "954.99", "铜锭").forEach {
            assertTrue("$it in $shown", it in shown)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aResizeRedrawsFromTheCacheInTheLayoutItsSizePicks() {
        val id = place(320, 320)
        awaitDrawn(id)
        // Cleared so the final check shows that resizes redraw from the cache without fetching.
        server.requests.clear()
        // A lambda, so each check reads the view drawn for the latest size, not one from before
        // the resize.
        val widget = { view(id)!! }
        fun container() = widget().findViewById<View>(R.id.widget_exchange_container).visibility
        fun statusShown() = widget().findViewById<View>(R.id.widget_status).visibility
        fun firstRow() = widget().findViewById<ViewGroup>(R.id.widget_metal_container).getChildAt(0)

        // At 320 × 320 the exchange rates show, and the first row holds three large slots.
        assertEquals(View.VISIBLE, container())
        assertNotNull(firstRow().findViewById(R.id.widget_large_slot_three))
        assertEverythingFits(id, 320, 320)

        // At 160 × 160 the small layout is used: no exchange rates, no large views, and a first
        // row of two small slots, 黄金 then 白银.
        resize(id, 160, 160)
        assertEquals(View.GONE, container())
        assertNotNull(firstRow().findViewById(R.id.widget_small_name))
        assertNull(widget().findViewById(R.id.widget_large_name))
        assertEquals(listOf("黄金", "白银"), listOf(R.id.widget_small_slot_one, R.id.widget_small_slot_two)
            .map { firstRow().findViewById<ViewGroup>(it).findViewById<TextView>(R.id.widget_small_name).text.toString() })
        assertEverythingFits(id, 160, 160)

        // At 250 × 300 the large row is kept with only two slots, and the status still shows.
        resize(id, 250, 300)
        assertEquals(View.GONE, container())
        assertNotNull(firstRow().findViewById(R.id.widget_large_slot_two))
        assertNull(firstRow().findViewById(R.id.widget_large_slot_three))
        assertEquals(View.VISIBLE, statusShown())

        // At only 130 dp high, the status line is hidden.
        resize(id, 320, 130)
        assertEquals(View.GONE, statusShown())
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun withNoDataAtAllThePlaceholderShows() {
        // The server is shut before placing, so every source fails and nothing is cached to draw.
        server.close()
        val id = place(320, 320)
        awaitUntil { status(id) == "暂无行情数据，点击查看" }
    }

    @Test
    fun broadcastsRefreshRedrawScheduleAndCancel() {
        val id = place(320, 320)
        awaitDrawn(id)

        // Gold's code 1_au9999_1 now quotes 1001.50, which the widget shows as 1001.5.
        server.table = samplePrices.copy(metals = samplePrices.metals + ("1_au9999_1" to "1001.50"))
        // The refresh action starts a new fetch, so the new price has to be waited for.
        broadcast(Intent("lol.serviceme.babelchat.action.REFRESH_METAL_WIDGET"))
        awaitUntil { "1001.5" in texts(view(id)) }

        val cached = MetalPriceSnapshot(listOf(MetalPriceDetail("g", "黄金", "1_au9999_1", "777.00", "回收价")), emptyList(), null, null, 0L)
        MetalPriceRepository(app).save(cached)
        server.requests.clear()
        // The cache update is drawn as soon as the broadcast has been handled: there is no wait,
        // and no request reaches the server.
        broadcast(Intent("lol.serviceme.babelchat.action.METAL_PRICE_CACHE_UPDATED"))
        assertTrue("777" in texts(view(id)))
        assertTrue(server.requests.isEmpty())

        // Disabling cancels the alarm and enabling schedules one again. The last disable leaves
        // none before the boot check.
        broadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        assertTrue(alarms.isEmpty())
        broadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        assertEquals(1, alarms.size)
        broadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))

        // After boot the alarm is back, and a fetch replaces the cached 777 with the server's
        // 1001.5 again.
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(1, alarms.size)
        awaitUntil { "1001.5" in texts(view(id)) }
    }

    @Test
    fun withTheScreenOffNothingIsFetched() {
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        val id = place(320, 320)
        // Gives any background fetch half a second and then runs what it posted to the main
        // looper, so an empty request list means no fetch started.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(server.requests.isEmpty())
        // Nothing is drawn at all, yet the alarm is still scheduled.
        assertNull(view(id))
        assertEquals(1, alarms.size)
    }

    @Test
    fun aTapOpensMainActivityWithTheMetalsAction() {
        val id = place(320, 320)
        awaitDrawn(id)
        // The click on the root view fires the widget's click intent, which Robolectric records as
        // the next started activity.
        view(id)!!.performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Constants.OPEN_METALS_ACTION, started.action)
        assertEquals(MainActivity::class.java.name, started.component?.className)
    }
}
