/*
 * Turns a saved set of metal quotes and USD exchange rates into formatted RMB and baht prices for
 * the display list and for widget rows. USD rates are found by their Chinese currency names, and
 * the baht-per-RMB rate is derived from them rather than stored. Products in the international
 * source set are converted from USD per ounce to RMB per gram first, and all other products count
 * as RMB already.
 */
package lol.serviceme.babelchat.data

import org.json.JSONObject

data class MetalPriceSnapshot(
    val details: List<MetalPriceDetail>,
    val exchangeRates: List<MetalExchangeRate>,
    val sourceUpdatedAt: String?,
    val exchangeRateUpdatedAt: String?,
    val savedAt: Long,
) {
    fun usdToCny(): Double? = exchangeRate("人民币")
    fun usdToThb(): Double? = exchangeRate("泰铢")
    /**
     * Cross rate from the two USD rates: for example, 7.2 RMB and 36 baht per dollar give 5.0 baht
     * per RMB. Returns null if either rate is missing.
     */
    fun cnyToThb(): Double? {
        val cnyRate = usdToCny() ?: return null
        val thbRate = usdToThb() ?: return null
        if (cnyRate <= 0.0) return null
        return thbRate / cnyRate
    }

    /**
     * Always returns three rows in a fixed order. Every row takes the first non-null updatedAt
     * among the stored rates, and a missing rate is passed to formatDisplayRate as null.
     */
    fun displayExchangeRates(): List<MetalExchangeRate> {
        val update = exchangeRates.firstNotNullOfOrNull { it.updatedAt }
        return listOf(
            MetalExchangeRate("exchange-cny-thb", "人民币换泰铢", formatDisplayRate(cnyToThb()), update),
            MetalExchangeRate("exchange-usd-cny", "美元换人民币", formatDisplayRate(usdToCny()), update),
            MetalExchangeRate("exchange-usd-thb", "美元换泰铢", formatDisplayRate(usdToThb()), update),
        )
    }

    fun rmbValue(detail: MetalPriceDetail): Double? {
        val raw = numericValue(detail.price) ?: return null
        if (detail.productCode !in MetalPriceCatalog.internationalSourceCodes) return raw
        val rate = usdToCny() ?: return null
        // International quotes are USD per troy ounce (31.1034768 g); convert to CNY per gram.
        return raw / MetalPriceCatalog.gramsPerTroyOunce * rate
    }

    fun rmbPrice(detail: MetalPriceDetail): String = formatDisplayRate(rmbValue(detail))

    /**
     * Returns "--" when the price or either rate is missing, so an unparseable price never reaches
     * the multiplication.
     */
    fun thbPrice(detail: MetalPriceDetail): String {
        val cnyTotal = rmbValue(detail) ?: return "--"
        val rate = cnyToThb() ?: return "--"
        return "฿" + formatDisplayRate(cnyTotal * rate)
    }

    /**
     * Follows catalog order and matches a detail by sourceCode when one is set, otherwise by
     * smmName. Definitions without a match are dropped, and a price that cannot be parsed shows
     * its raw text.
     */
    fun widgetItems(): List<MetalWidgetItem> {
        val usdCnyRate = usdToCny()
        return MetalPriceCatalog.core.mapNotNull { definition ->
            val detail = details.firstOrNull {
                if (definition.sourceCode != null) {
                    it.productCode == definition.sourceCode
                } else {
                    it.productCode == definition.smmName
                }
            } ?: return@mapNotNull null
            val raw = numericValue(detail.price)
            val price = if (
                definition.sourceCode in MetalPriceCatalog.internationalSourceCodes &&
                raw != null &&
                usdCnyRate != null
            ) {
                formatWidgetPrice(raw / MetalPriceCatalog.gramsPerTroyOunce * usdCnyRate)
            } else {
                if (raw != null) formatWidgetPrice(raw) else detail.price
            }
            MetalWidgetItem(
                id = definition.id,
                name = definition.name,
                price = price,
                valueLabel = definition.unitLabel,
                thbPrice = widgetThbPrice(definition, raw),
                changePercent = detail.changePercent?.let { formatChangePercent(it) },
            )
        }
    }

    private fun widgetThbPrice(definition: MetalPriceDefinition, raw: Double?): String {
        val rate = cnyToThb() ?: return "--"
        val price = raw ?: return "--"
        // Copper uses its own adjusted per-ton conversion.
        if (definition.id == "copper") {
            // For example, a price of 114000 gives 113000 / 1.13 - 900 = 99100, which is then
            // multiplied by the rate and divided by 1000.
            val tonRmb = (price - 1000.0) / 1.13 - 900.0
            return "฿" + formatWidgetPrice(tonRmb * rate / 1000.0)
        }
        val cny = if (definition.sourceCode in MetalPriceCatalog.internationalSourceCodes) {
            val usdCnyRate = usdToCny() ?: return "--"
            price / MetalPriceCatalog.gramsPerTroyOunce * usdCnyRate
        } else {
            price
        }
        return "฿" + formatWidgetPrice(cny * rate)
    }

    /**
     * Uses the first entry whose name matches exactly. Unparseable or non-positive values become
     * null, so callers never divide by a zero rate.
     */
    private fun exchangeRate(name: String): Double? =
        exchangeRates.firstOrNull { it.name == name }?.price?.let(::numericValue)?.takeIf { it > 0.0 }

    companion object {
        fun fromJson(json: JSONObject): MetalPriceSnapshot {
            return MetalPriceSnapshot(
                details = json.optJSONArray("details").toMetalDetails(),
                exchangeRates = json.optJSONArray("exchangeRates").toExchangeRates(),
                sourceUpdatedAt = json.optStringOrNull("sourceUpdatedAt"),
                exchangeRateUpdatedAt = json.optStringOrNull("exchangeRateUpdatedAt"),
                savedAt = json.optLong("savedAt", System.currentTimeMillis()),
            )
        }
    }
}
