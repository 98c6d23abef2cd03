/*
 * Checks MetalPriceSnapshot's currency math on fixed rows with no network: prices in USD per ounce
 * are converted to CNY per gram and to baht, widget items are built, and "--" is shown when rates
 * are missing.
 */
package lol.serviceme.babelchat.data

import org.junit.Assert.assertEquals
import org.junit.Test

class MetalPriceSnapshotTest {
    private val rates = listOf(
        MetalExchangeRate("exchange-usd", "美元", "1.0000"),
        MetalExchangeRate("exchange-cny", "人民币", "7.2000"),
        MetalExchangeRate("exchange-thb", "泰铢", "36.0000"),
    )
    private val details = listOf(
        MetalPriceDetail("gold", "黄金", "1_au9999_1", "958.60", "回收价", changePercent = "0.42"),
        MetalPriceDetail("london", "伦敦金", "3_auuk_14", "2000", "回收价", changePercent = "-1.5"),
        MetalPriceDetail("smm-copper-main", "沪铜主连", "沪铜主连", "80000", "最新价", changePercent = "0"),
    )
    private val snapshot = MetalPriceSnapshot(details, rates, null, null, 0L)

    @Test
    fun convertsUsdPerOunceToCnyPerGramAndThb() {
        assertEquals(listOf("5.00", "7.20", "36.00"), snapshot.displayExchangeRates().map { it.price })
        // Domestic gold is already CNY per gram, so it passes through. In baht it is 958.60 × 36 /
        // 7.2 = 4793.00.
        assertEquals("958.60", snapshot.rmbPrice(details[0]))
        assertEquals("฿4793.00", snapshot.thbPrice(details[0]))
        // 2000 × 7.2 / about 31.1035 g per troy ounce ≈ 462.97. Times 5 baht per yuan, that gives
        // 2314.85.
        assertEquals("462.97", snapshot.rmbPrice(details[1]))
        assertEquals("฿2314.85", snapshot.thbPrice(details[1]))
    }

    @Test
    fun widgetItemsUseTheCopperTonRuleAndSignedChange() {
        val items = snapshot.widgetItems().associateBy { it.id }
        assertEquals(listOf("gold", "international-gold", "copper"), items.keys.toList())
        // Widget values drop trailing zeros (958.60 becomes 958.6, ฿4793.00 becomes ฿4793), and a
        // positive change gains a + sign.
        assertEquals(MetalWidgetItem("gold", "黄金", "958.6", "回收价", "฿4793", "+0.42%"), items["gold"])
        assertEquals("462.97" to "-1.5%", items.getValue("international-gold").let { it.price to it.changePercent })
        assertEquals("฿345.06" to "0%", items.getValue("copper").let { it.thbPrice to it.changePercent })
    }

    @Test
    fun withoutRatesInternationalPricesStayUnconverted() {
        val noRates = snapshot.copy(exchangeRates = emptyList())
        assertEquals("--", noRates.rmbPrice(details[1]))
        assertEquals("--", noRates.thbPrice(details[0]))
        // Without rates, the widget shows London gold's raw 2000, while rmbPrice gives "--".
        assertEquals(listOf("2000", "--"), noRates.widgetItems()[1].let { listOf(it.price, it.thbPrice) })
        assertEquals(listOf("--", "--", "--"), noRates.displayExchangeRates().map { it.price })
    }
}
