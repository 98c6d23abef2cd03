// Stand-in for the metal price sources MetalPriceRepository asks (metalapi.example, www.bdj9999.com,
// bdj9999.com, functions.example, api.frankfurter.app, hq.smm.cn, api.jijinhao.com): one okhttp3
// MockWebServer with TLS on 127.0.0.2:443 that serves the PriceTable its caller gives, in each
// source's own format. A source named in `failures` (host and path, e.g. "hq.smm.cn/h5/ni")
// answers with an HTTP error or with an answer the app refuses.
package lol.serviceme.babelchat.stubs

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

data class SmmQuote(val price: String, val change: String, val changePercent: String)

/**
 * metals: source code (e.g. 1_au9999_1) to the price it quotes; changePercents: cngold code (e.g.
 * JO_92233) to its change %.
 */
data class PriceTable(
    val metals: Map<String, String>,
    val usdToCny: Double,
    val usdToThb: Double,
    val date: String,
    val copper: SmmQuote,
    val nickel: SmmQuote,
    val changePercents: Map<String, String>,
    val updatedAt: String,
) {
    companion object {
        fun fromJson(text: String): PriceTable {
            val json = JSONObject(text)
            fun JSONObject.strings() = keys().asSequence().associateWith { getString(it) }
            fun JSONObject.quote() = SmmQuote(getString("price"), getString("change"), getString("changePercent"))
            return PriceTable(
                metals = json.getJSONObject("metals").strings(),
                usdToCny = json.getDouble("usdToCny"),
                usdToThb = json.getDouble("usdToThb"),
                date = json.getString("date"),
                copper = json.getJSONObject("copper").quote(),
                nickel = json.getJSONObject("nickel").quote(),
                changePercents = json.getJSONObject("changePercents").strings(),
                updatedAt = json.getString("updatedAt"),
            )
        }
    }
}

class PriceServer(@Volatile var table: PriceTable) : Closeable {
    enum class Failure { HTTP_ERROR, REFUSED }

    val failures = ConcurrentHashMap<String, Failure>()
    /** Each request's host and path, in the order they came. */
    val requests = CopyOnWriteArrayList<String>()
    private var server: MockWebServer? = null

    fun start() = apply { server = HostDevice.serve("127.0.0.2", ::answer) }

    override fun close() {
        server?.shutdown()
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        val source = request.getHeader("Host") + path
        requests += source
        val failure = failures[source]
        if (failure == Failure.HTTP_ERROR) return MockResponse().setResponseCode(503)
        val refused = failure == Failure.REFUSED
        // The table is read once per request, so a new table takes effect from the next request;
        // unlike the live sources, the quoted prices never move on their own between requests.
        val table = table
        // Routing goes by path alone, so every host that resolves to this server gets the same
        // answer for a given path, whereas each real source serves only its own paths on its own
        // host.
        val body = when (path) {
            "/api/v1/prices/public/gold", "/price/data2", "/api/v1/web/metal/price" -> metalJson(table, refused)
            "/latest" -> ratesJson(table, refused)
            "/h5/cu" -> smmPage("沪铜主连", "cu0000", table.copper, refused)
            "/h5/ni" -> smmPage("沪镍主连", "ni0000", table.nickel, refused)
            "/realtime/quotejs.htm" -> cngoldScript(table, refused)
            else -> return MockResponse().setResponseCode(404)
        }
        return MockResponse().setBody(body)
    }

    private fun metalJson(table: PriceTable, refused: Boolean): String {
        val records = JSONArray()
        if (!refused) {
            table.metals.forEach { (code, price) ->
                records.put(
                    JSONObject().put("y", code).put("c", code.split("_")[1]).put("b", price).put("s", price).put("t", table.updatedAt),
                )
            }
        }
        return JSONObject().put("code", if (refused) 0 else 1).put("data", records).toString()
    }

    private fun ratesJson(table: PriceTable, refused: Boolean): String {
        val json = JSONObject().put("amount", 1.0).put("base", "USD").put("date", table.date)
        if (!refused) json.put("rates", JSONObject().put("CNY", table.usdToCny).put("THB", table.usdToThb))
        return json.toString()
    }

    private fun smmPage(name: String, code: String, quote: SmmQuote, refused: Boolean): String {
        if (refused) return "<html><body><h1>$name($code)</h1><p>暂无数据</p></body></html>"
        return "<html><body><div class=\"TrendChart\"><h1>$name($code)</h1>" +
            "<span class=\"TrendChart_nowPrice__w_Wte\">${quote.price}</span>" +
            "<span>${quote.change}</span><span class=\"TrendChart_spanChg__LJsoL\">${quote.changePercent}</span>" +
            "</div></body></html>"
    }

    private fun cngoldScript(table: PriceTable, refused: Boolean): String {
        val data = JSONArray()
        if (!refused) {
            table.changePercents.forEach { (code, percent) ->
                data.put(JSONObject().put("quote", JSONObject().put("q124", code).put("q80", percent).put("q59", table.updatedAt)))
            }
        }
        return "var quote_json = ${JSONArray().put(JSONObject().put("data", data))};"
    }
}
