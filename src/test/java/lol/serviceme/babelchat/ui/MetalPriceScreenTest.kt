/*
 * Runs MainActivity's metals screen under Robolectric, opened with Constants.OPEN_METALS_ACTION,
 * against a PriceServer loaded with samplePrices. Each test starts from newAppProcess and then
 * sets up the conditions it needs. HostDevice.goOnline sets the network, and the server is started
 * only at the point its sources should answer. That way the same screen is seen offline, with
 * every source down, from the cache and with fetched data. Prices arrive asynchronously, so checks
 * poll Compose nodes through waitForText. tearDown closes every scenario that open() launched, and
 * then the server.
 */
package lol.serviceme.babelchat.ui

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import lol.serviceme.babelchat.MainActivity
import lol.serviceme.babelchat.data.Constants
import lol.serviceme.babelchat.data.MetalExchangeRate
import lol.serviceme.babelchat.data.MetalPriceDetail
import lol.serviceme.babelchat.data.MetalPriceRepository
import lol.serviceme.babelchat.data.MetalPriceSnapshot
import lol.serviceme.babelchat.newAppProcess
import lol.serviceme.babelchat.samplePrices
import lol.serviceme.babelchat.stubs.HostDevice
import lol.serviceme.babelchat.stubs.PriceServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MetalPriceScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val server = PriceServer(samplePrices)
    /**
     * Every scenario open() launches is kept here, so tearDown can close them all even when a test
     * fails midway.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @Before
    fun setUp() = newAppProcess()

    @After
    fun tearDown() {
        scenarios.forEach { it.close() }
        // close does nothing when start was never called, as in
        // backAndTheToolbarArrowCloseTheScreen.
        server.close()
    }

    private fun open() = ActivityScenario.launch<MainActivity>(
        Intent(app, MainActivity::class.java).setAction(Constants.OPEN_METALS_ACTION),
    ).also { scenarios += it }

    /**
     * Polls for up to 10 000 ms until a node with exactly this text exists. runCatching turns
     * assertExists's failure into false. This checks existence only, not that the node is
     * displayed.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText(text).assertExists() }.isSuccess }

    private fun showsInList(text: String) {
        // onNode needs exactly one scrollable node. Scrolling to the text first brings rows far
        // down the list into view before the display check.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        compose.onNodeWithText(text).assertIsDisplayed()
    }

    @Test
    fun showsTheCacheAtOnceThenAutoRefreshFillsBothTabs() {
        HostDevice.goOnline(app)
        val cachedGold = MetalPriceDetail("cached-gold", "黄金", "1_au9999_1", "900.00", "回收价")
        val rates = listOf(MetalExchangeRate("exchange-cny", "人民币", "7.0000"), MetalExchangeRate("exchange-thb", "泰铢", "35.0000"))
        // Caches gold at 900.00 and rates of 7.0000 and 35.0000, so the first frame can be checked
        // before any fetch.
        MetalPriceRepository(app).save(MetalPriceSnapshot(listOf(cachedGold), rates, null, null, 0L))
        open()
        compose.onNodeWithText("900.00").assertIsDisplayed()
        // 5.00 is the yuan-to-baht rate derived from the cache: 35.0000 / 7.0000.
        compose.onNodeWithText("5.00").assertIsDisplayed()
        // Every source is down: the cache stays, with the error.
        waitForText("暂时无法获取行情，请稍后重试。")

        server.start()
        // Advances the main looper's clock 20 s so the screen's own scheduled refresh runs. No
        // button is pressed before 958.60 is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        waitForText("958.60")
        // The automatic refresh is expected to leave the cached rate 5.00 in place. Only the 刷新
        // icon's refresh brings in 4.51.
        compose.onNodeWithText("5.00").assertIsDisplayed()
        compose.onNodeWithContentDescription("刷新").performClick()
        waitForText("4.51")
        // The baht figures follow from the yuan price and the rate: ฿4325.89 is 958.60 at about
        // 4.513 baht per yuan (31.95 / 7.08).
        listOf("人民币换泰铢", "4.51", "美元换人民币", "7.08", "美元换泰铢", "31.95", "国内回收金价格", "฿4325.89", "+0.42%")
            .forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        listOf("上海黄金交易所", "世界黄金协会", "伦敦铂").forEach(::showsInList)

        // On the 铜镍 tab the same rate applies, e.g. 88940.00 × about 4.513 ≈ ฿401360.59.
        compose.onNodeWithText("铜镍").performClick()
        listOf("上海-电解铜", "88940.00", "฿401360.59", "+0.47%", "上海-电解镍 (#1)", "119350.00", "-0.73%")
            .forEach(::showsInList)
    }

    @Test
    fun withNoDataTheErrorShowsAndTheEmptyStateButtonRefreshes() {
        server.start()
        open()
        // HostDevice.goOnline has not been called yet, so even with the server up the screen shows
        // the empty state and the offline message.
        waitForText("暂无行情数据")
        compose.onNodeWithText("网络尚未连接").assertIsDisplayed()

        HostDevice.goOnline(app)
        // This is the empty state's 刷新 button text, not the toolbar icon found by content
        // description in the first test.
        compose.onNodeWithText("刷新").performClick()
        waitForText("958.60")
        compose.onNodeWithText("国内回收金价格").assertIsDisplayed()
    }

    @Test
    fun backAndTheToolbarArrowCloseTheScreen() {
        val intent = Intent(app, MainActivity::class.java).setAction(Constants.OPEN_METALS_ACTION)
        // Built with Robolectric.buildActivity rather than open(), so no scenario is kept. setup()
        // brings the activity to resumed before the arrow is clicked.
        val arrow = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        compose.onNodeWithContentDescription("返回").performClick()
        assertTrue(arrow.isFinishing)

        // Uses a second, fresh activity, because the first is already finishing.
        val back = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        back.onBackPressedDispatcher.onBackPressed()
        assertTrue(back.isFinishing)
    }
}
