/*
 * Converts metal price models to and from JSON and formats numbers for display. The array readers
 * turn JSONArrays into lists of MetalPriceDetail and MetalExchangeRate, skipping entries that are
 * not objects. They treat absent, null or blank optional fields as Kotlin null through
 * optStringOrNull. toJson writes a MetalPriceSnapshot using the same keys the readers expect, and
 * writes null optionals as JSON null through putNullable. numericValue parses price strings that
 * contain thousands separators and feeds formatChangePercent.
 */
package lol.serviceme.babelchat.data

import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Commas are removed before parsing, so "1,234.50" gives 1234.5, and text that cannot be parsed
 * gives null.
 */
fun numericValue(value: String): Double? =
    value.replace(",", "").trim().toDoubleOrNull()

fun formatDisplayRate(value: Double?): String {
    if (value == null || value.isInfinite() || value.isNaN()) {
        return "--"
    }
    // Locale.US keeps a dot as the decimal separator whatever the device locale is.
    return String.format(Locale.US, "%.2f", value)
}

fun formatWidgetPrice(value: Double): String {
    if (value.isInfinite() || value.isNaN()) return "--"
    // Trailing zeros and a bare dot are dropped, so 12.50 becomes "12.5" and 3.00 becomes "3".
    return String.format(Locale.US, "%.2f", value).trimEnd('0').trimEnd('.')
}

fun formatChangePercent(value: String): String {
    // Text that cannot be parsed is returned unchanged, with no percent sign added.
    val number = numericValue(value) ?: return value
    // Only positive values get a "+", and negatives keep their own minus, so "-1.50" gives
    // "-1.5%".
    val prefix = if (number > 0) "+" else ""
    return "$prefix${formatWidgetPrice(number)}%"
}

internal fun JSONObject.optStringOrNull(key: String): String? {
    if (!has(key) || isNull(key)) {
        return null
    }
    // A blank string counts as absent, the same as a missing key or a JSON null.
    return optString(key).ifBlank { null }
}

internal fun JSONArray?.toMetalDetails(): List<MetalPriceDetail> {
    if (this == null) {
        return emptyList()
    }

    return buildList {
        for (index in 0 until length()) {
            // An entry that is not an object is skipped, so it does not fail the whole list.
            val item = optJSONObject(index) ?: continue
            // Required fields use optString, so a missing one does not throw.
            add(
                MetalPriceDetail(
                    id = item.optString("id"),
                    name = item.optString("name"),
                    productCode = item.optString("productCode"),
                    price = item.optString("price"),
                    priceLabel = item.optString("priceLabel"),
                    referencePrice = item.optStringOrNull("referencePrice"),
                    sellPrice = item.optStringOrNull("sellPrice"),
                    changePercent = item.optStringOrNull("changePercent"),
                    updatedAt = item.optStringOrNull("updatedAt"),
                ),
            )
        }
    }
}

internal fun JSONArray?.toExchangeRates(): List<MetalExchangeRate> {
    if (this == null) {
        return emptyList()
    }

    return buildList {
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            add(
                MetalExchangeRate(
                    id = item.optString("id"),
                    name = item.optString("name"),
                    price = item.optString("price"),
                    updatedAt = item.optStringOrNull("updatedAt"),
                ),
            )
        }
    }
}

fun MetalPriceSnapshot.toJson(): JSONObject =
    JSONObject().apply {
        put(
            "details",
            JSONArray().apply {
                details.forEach { detail ->
                    put(
                        JSONObject().apply {
                            put("id", detail.id)
                            put("name", detail.name)
                            put("productCode", detail.productCode)
                            put("price", detail.price)
                            put("priceLabel", detail.priceLabel)
                            putNullable("referencePrice", detail.referencePrice)
                            putNullable("sellPrice", detail.sellPrice)
                            putNullable("changePercent", detail.changePercent)
                            putNullable("updatedAt", detail.updatedAt)
                        },
                    )
                }
            },
        )
        put(
            "exchangeRates",
            JSONArray().apply {
                exchangeRates.forEach { rate ->
                    put(
                        JSONObject().apply {
                            put("id", rate.id)
                            put("name", rate.name)
                            put("price", rate.price)
                            putNullable("updatedAt", rate.updatedAt)
                        },
                    )
                }
            },
        )
        putNullable("sourceUpdatedAt", sourceUpdatedAt)
        putNullable("exchangeRateUpdatedAt", exchangeRateUpdatedAt)
        put("savedAt", savedAt)
    }

internal fun JSONObject.putNullable(key: String, value: String?) {
    // JSONObject.put with a null value removes the key, so JSONObject.NULL is used to keep the key
    // as an explicit null.
    put(key, value ?: JSONObject.NULL)
}
