/*
 * Fetches metal prices, futures quotes, gold change percentages and USD exchange rates from
 * several web sources, merges them into one MetalPriceSnapshot, and caches that snapshot in
 * SharedPreferences as JSON. refresh is the entry point: it checks connectivity, gathers the
 * per-source results through fetchResponses, fills any failed source from the previous snapshot,
 * saves the merged result and reports how many of the five sources answered. The metal API is
 * tried across an ordered endpoint list, and the index that last worked is remembered in
 * preferences. Futures quotes are scraped from HTML with a cascade of regex fallbacks. All HTTP
 * traffic resolves hosts on the active network first, then through DNS-over-HTTPS, then through
 * the system resolver.
 */
package lol.serviceme.babelchat.data

import android.util.Log
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only the application context, so an Activity passed in is not retained; the shared
 * preference file carries both the cached snapshot and the preferred metal endpoint index across
 * instances.
 */
class MetalPriceRepository(
    context: android.content.Context,
) {
    private val appContext = context.applicationContext
    private val preferences = context.applicationContext
        .getSharedPreferences("metal_price_cache", android.content.Context.MODE_PRIVATE)
    private val connectivityManager =
        appContext.getSystemService(android.net.ConnectivityManager::class.java)
    /**
     * Client used only for DNS-over-HTTPS queries; its resolver is MetalPriceDohDns rather than
     * lookupOnActiveNetwork, so resolving a DoH server's host never recurses back into the DoH
     * fallback.
     */
    private val dohClient = OkHttpClient.Builder()
        .callTimeout(5, java.util.concurrent.TimeUnit.SECONDS)
        .dns(MetalPriceDohDns())
        .build()
    /**
     * Client for every data request; the 15 s call timeout covers the whole call, including DNS,
     * connect and body read.
     */
    private val httpClient = OkHttpClient.Builder()
        .callTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
        .dns(
            object : Dns {
                override fun lookup(hostname: String): List<InetAddress> =
                    lookupOnActiveNetwork(hostname)
            },
        )
        .build()

    /**
     * True only when the active network reports both internet capability and validation; no active
     * network or missing capabilities gives false.
     */
    fun hasValidatedNetwork(): Boolean {
        val activeNetwork = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Resolution order is active network, then DoH, then the system resolver; an exception or an
     * empty result at the first step moves on to the next step.
     */
    private fun lookupOnActiveNetwork(hostname: String): List<InetAddress> {
        runCatching {
            connectivityManager.activeNetwork?.getAllByName(hostname)?.toList()
        }.getOrNull()?.let { addresses ->
            if (addresses.isNotEmpty()) return addresses
        }
        // lookupWithDnsOverHttps throws UnknownHostException when every resolver fails, which
        // routes to Dns.SYSTEM; if that also fails, its exception reaches OkHttp as the lookup
        // failure.
        return runCatching { lookupWithDnsOverHttps(hostname) }
            .getOrElse { Dns.SYSTEM.lookup(hostname) }
    }

    /**
     * 仅当前活动网络的 DNS 解析失败或无结果时使用的兜底。
     */
    private fun lookupWithDnsOverHttps(hostname: String): List<InetAddress> {
        // Resolvers are tried strictly in list order, and the first one that yields any address
        // wins.
        for (resolver in DOH_ENDPOINTS) {
            // Any exception inside one resolver, such as a timeout, bad JSON or an unparsable
            // address, discards that resolver's partial results and moves to the next.
            val addresses = runCatching {
                buildList {
                    // A and AAAA are queried separately; a non-2xx reply or a reply without an
                    // Answer array skips only that record type.
                    listOf("A", "AAAA").forEach { type ->
                        val request = Request.Builder()
                            .url("${resolver.url}?name=${android.net.Uri.encode(hostname)}&type=$type")
                            .header("Accept", "application/dns-json")
                            .build()
                        dohClient.newCall(request).execute().use { response ->
                            if (!response.isSuccessful) return@forEach
                            val payload = JSONObject(response.body?.string().orEmpty())
                            val answers = payload.optJSONArray("Answer") ?: return@forEach
                            // 1 and 28 are the DNS record type numbers for A and AAAA, so CNAME or
                            // other answers in the same array are ignored.
                            val expectedType = if (type == "A") 1 else 28
                            for (index in 0 until answers.length()) {
                                val answer = answers.optJSONObject(index) ?: continue
                                if (answer.optInt("type") != expectedType) continue
                                val address = answer.optString("data").trim()
                                if (address.isNotEmpty()) {
                                    add(InetAddress.getByName(address))
                                }
                            }
                        }
                    }
                }.distinctBy { it.hostAddress }
            }.getOrNull().orEmpty()
            // An empty combined list counts as failure for this resolver, just as an exception
            // does.
            if (addresses.isNotEmpty()) {
                Log.d(TAG, "resolved host via DoH host=$hostname resolver=${resolver.hostname} addresses=${addresses.size}")
                return addresses
            }
        }
        throw java.net.UnknownHostException(hostname)
    }

    /**
     * A missing key gives null, and stored JSON that fails to parse also gives null instead of
     * throwing.
     */
    fun loadCached(): MetalPriceSnapshot? {
        val json = preferences.getString(CACHE_KEY, null) ?: return null
        return runCatching { MetalPriceSnapshot.fromJson(JSONObject(json)) }.getOrNull()
    }

    fun save(snapshot: MetalPriceSnapshot) {
        // apply() writes asynchronously, so a loadCached right after save reads the in-memory
        // value.
        preferences.edit().putString(CACHE_KEY, snapshot.toJson().toString()).apply()
    }

    /**
     * Runs on the IO dispatcher and throws IOException when there is no validated network or when
     * the merged snapshot has neither details nor rates. The default previous is read from the
     * cache at call time.
     */
    suspend fun refresh(
        previous: MetalPriceSnapshot? = loadCached(),
        refreshExchange: Boolean = true,
    ): MetalPriceRefreshResult = withContext(Dispatchers.IO) {
        if (!hasValidatedNetwork()) throw IOException("网络尚未连接")
        // Each null field of the returned FetchResponses is treated below as a failed source and
        // replaced from previous.
        val responses = coroutineScope { fetchResponses(this@MetalPriceRepository, refreshExchange) }
        // Metal rows fall back to the previous snapshot when the fetch failed or produced no
        // catalog codes. The "smm-" rows are excluded here because the copper and nickel rows are
        // rebuilt separately just below.
        val metalDetails = responses.metal
            ?.let(::mapMetalDetails)
            ?.filter { it.productCode in MetalPriceCatalog.miniProgramMetalSourceCodes }
            ?.takeIf { it.isNotEmpty() }
            ?: previous?.details.orEmpty().filterNot { it.id.startsWith("smm-") }
        // Copper and nickel fall back independently, matched by the fixed ids that
        // ShanghaiMainQuote.toDetail produces.
        val smmDetails = buildList {
            addAll(
                responses.copper?.let { listOf(it.toDetail("copper", "沪铜主连")) }
                    ?: previous?.details.orEmpty().filter { it.id == "smm-copper-main" },
            )
            addAll(
                responses.nickel?.let { listOf(it.toDetail("nickel", "沪镍主连")) }
                    ?: previous?.details.orEmpty().filter { it.id == "smm-nickel-main" },
            )
        }
        // Change percentages are merged only into metal rows. With no fresh quotes, previous rows
        // keep whatever changePercent they already carried.
        val details = mergeCngoldQuotes(metalDetails, responses.cngold) + smmDetails
        val exchangeRates = responses.exchange
            ?.let(::makeExchangeRates)
            ?: previous?.exchangeRates.orEmpty()
        // sourceUpdatedAt prefers the lexicographic maximum of the quote times, then of the metal
        // record times, then the previous value.
        val snapshot = MetalPriceSnapshot(
            details = details,
            exchangeRates = exchangeRates,
            sourceUpdatedAt = responses.cngold?.values?.mapNotNull { it.updatedAt }?.maxOrNull()
                ?: responses.metal?.data?.mapNotNull { it.updatedAt }?.maxOrNull()
                ?: previous?.sourceUpdatedAt,
            exchangeRateUpdatedAt = responses.exchange?.date ?: previous?.exchangeRateUpdatedAt,
            savedAt = System.currentTimeMillis(),
        )
        // The snapshot is saved even when every fetch failed but cached data filled it in, and
        // savedAt is still updated. Only a fully empty snapshot throws.
        if (snapshot.details.isEmpty() && snapshot.exchangeRates.isEmpty()) {
            throw IOException("暂时无法获取行情")
        }
        save(snapshot)
        // When refreshExchange is false, the exchange source counts as successful if cached rates
        // exist. Example: metal and quotes succeed, everything else fails, refreshExchange true,
        // giving 2 of SOURCE_COUNT 5.
        val successful = listOf(
            responses.metal != null,
            if (refreshExchange) responses.exchange != null else previous?.exchangeRates.orEmpty().isNotEmpty(),
            responses.copper != null,
            responses.nickel != null,
            responses.cngold != null,
        ).count { it }
        MetalPriceRefreshResult(snapshot, successful, SOURCE_COUNT)
    }

    /**
     * Returns the first endpoint response with code 1 and at least one record; throws IOException
     * once every endpoint is exhausted.
     */
    internal suspend fun fetchMetalResponse(): MetalResponse {
        // The stored index is clamped, so a stale value such as 9 becomes 3 with four endpoints.
        val preferredEndpointIndex = preferences.getInt(PREFERRED_ENDPOINT_KEY, 0)
            .coerceIn(0, METAL_ENDPOINTS.lastIndex)
        // The preferred endpoint goes first and the rest follow in list order; with preferred
        // index 2 the order is 2, 0, 1, 3.
        val endpointOrder = listOf(preferredEndpointIndex) +
            METAL_ENDPOINTS.indices.filter { it != preferredEndpointIndex }
        endpointOrder.forEach { endpointIndex ->
            val endpoint = METAL_ENDPOINTS[endpointIndex]
            Log.d(
                TAG,
                "request source=${endpoint.source} preferred=${endpointIndex == preferredEndpointIndex} url=${endpoint.url}",
            )
            // Each endpoint already gets getJsonWithRetry's attempts; a failure after those
            // retries is logged and yields null so the loop continues, except that cancellation is
            // rethrown.
            val response = runCatching {
                val payload = getJsonWithRetry(endpoint.url, endpoint.source)
                val data = payload.optJSONObject("data")
                // Some endpoints wrap the result one level down under "data". The inner object is
                // used only if it has both "code" and "data"; otherwise the top level is read.
                val dataObject = if (data?.has("code") == true && data.has("data")) data else payload
                MetalResponse(
                    code = dataObject.optInt("code", 0),
                    data = dataObject.optJSONArray("data").toMetalRecords(),
                )
            }.getOrElse { throwable ->
                if (throwable is CancellationException) throw throwable
                Log.w(
                    TAG,
                    "failed source=${endpoint.source} url=${endpoint.url} error=${throwable.message}",
                    throwable,
                )
                null
            }
            // Only a successful endpoint is written back as preferred, so one failed run does not
            // change the order used next time.
            if (response?.code == 1 && response.data.isNotEmpty()) {
                preferences.edit().putInt(PREFERRED_ENDPOINT_KEY, endpointIndex).apply()
                Log.i(TAG, "success source=${endpoint.source} url=${endpoint.url} records=${response.data.size}")
                return response
            }
            if (response != null) {
                Log.w(
                    TAG,
                    "invalid response source=${endpoint.source} url=${endpoint.url} code=${response.code} records=${response.data.size}",
                )
            }
        }
        Log.e(TAG, "failed all sources")
        throw IOException("金属行情返回无效")
    }

    /**
     * Tries up to METAL_REQUEST_ATTEMPTS times with a linear backoff between attempts. With 2
     * attempts and 350 ms: the first failure waits 350 ms and logs attempt=2, the second failure
     * rethrows without waiting.
     */
    private suspend fun getJsonWithRetry(url: String, source: String): JSONObject {
        var lastError: Throwable? = null
        repeat(METAL_REQUEST_ATTEMPTS) { attempt ->
            try {
                return getJson(url)
            } catch (throwable: Throwable) {
                // Rethrowing cancellation keeps a cancelled refresh from being retried or logged
                // as a source failure.
                if (throwable is CancellationException) throw throwable
                lastError = throwable
                if (attempt + 1 < METAL_REQUEST_ATTEMPTS) {
                    val delayMillis = METAL_RETRY_BACKOFF_MILLIS * (attempt + 1)
                    Log.d(
                        TAG,
                        "retry source=$source attempt=${attempt + 2} delay=${delayMillis}ms",
                    )
                    delay(delayMillis)
                }
            }
        }
        throw lastError ?: IOException("行情请求失败")
    }

    /**
     * Blocking call with no retry. It throws IOException when "rates" is absent or when neither
     * CNY nor THB holds a finite number.
     */
    internal fun fetchExchangeResponse(): ExchangeResponse {
        val payload = getJson(EXCHANGE_URL)
        val rates = payload.optJSONObject("rates") ?: throw IOException("汇率返回无效")
        val response = ExchangeResponse(
            amount = payload.optDouble("amount", 1.0),
            date = payload.optString("date"),
            rates = buildMap {
                // optDouble with a NaN default plus the finite check drops missing or non-numeric
                // rates instead of storing NaN.
                rates.optDouble("CNY", Double.NaN).takeIf { !it.isInfinite() && !it.isNaN() }?.let { put("CNY", it) }
                rates.optDouble("THB", Double.NaN).takeIf { !it.isInfinite() && !it.isNaN() }?.let { put("THB", it) }
            },
        )
        if (response.rates.isEmpty()) throw IOException("汇率返回无效")
        return response
    }

    /**
     * The two wrappers differ only in page URL, instrument code and display name, which feed the
     * shared scrape.
     */
    internal fun fetchShanghaiCopperQuote(): ShanghaiMainQuote =
        fetchShanghaiMainQuote(COPPER_URL, "cu0000", "沪铜主连")

    internal fun fetchShanghaiNickelQuote(): ShanghaiMainQuote =
        fetchShanghaiMainQuote(NICKEL_URL, "ni0000", "沪镍主连")

    private fun fetchShanghaiMainQuote(
        url: String,
        targetCode: String,
        targetName: String,
    ): ShanghaiMainQuote =
        parseShanghaiMainQuote(
            html = getText(url, referer = "https://hq.smm.cn/"),
            targetCode = targetCode,
            targetName = targetName,
        )

    /**
     * Maps each returned quote code to one or more catalog product codes, so one quote can fill
     * several rows.
     */
    internal fun fetchCngoldQuotes(): Map<String, CngoldQuote> {
        val script = getText(CNGOLD_REALTIME_URL, referer = CNGOLD_PAGE_URL)
        // The response is script text with a JSON array after the first "="; no "=" leaves an
        // empty string, which JSONArray rejects with a JSONException.
        val payload = JSONArray(script.substringAfter("=", "").trim().removeSuffix(";"))
        val data = payload.optJSONObject(0)?.optJSONArray("data") ?: throw IOException("中金行情返回无效")
        val quotes = mutableMapOf<String, CngoldQuote>()
        for (index in 0 until data.length()) {
            val quote = data.optJSONObject(index)?.optJSONObject("quote") ?: continue
            val code = quote.optString("q124")
            // Codes not in CNGOLD_PRODUCT_CODES are skipped.
            val productCodes = CNGOLD_PRODUCT_CODES[code] ?: continue
            val rawChangePercent = quote.optString("q80").trim()
            // "1.23%" becomes "1.23" and is kept only if numericValue accepts it; otherwise the
            // whole quote is logged and skipped.
            val changePercent = rawChangePercent.removeSuffix("%").takeIf { numericValue(it) != null }
            if (changePercent == null) {
                Log.w(
                    TAG,
                    "cngold quote missing changePercent code=$code products=$productCodes raw=$rawChangePercent",
                )
                continue
            }
            val quoteTime = quote.optString("q59").takeIf { it.isNotBlank() }
            Log.d(
                TAG,
                "cngold quote code=$code products=$productCodes changePercent=$changePercent updatedAt=$quoteTime",
            )
            // A later quote that maps to the same product code overwrites the earlier one.
            productCodes.forEach { productCode ->
                quotes[productCode] = CngoldQuote(changePercent, quoteTime)
            }
        }
        // Throwing here turns "nothing usable" into a source failure instead of an empty map.
        if (quotes.isEmpty()) throw IOException("中金行情无有效数据")
        return quotes
    }

    private fun getJson(url: String): JSONObject = JSONObject(getText(url))

    /**
     * Any non-2xx status or blank body throws IOException; the response is closed by use on every
     * path.
     */
    private fun getText(url: String, referer: String? = null): String {
        val builder = Request.Builder()
            .url(url)
            .header("Cache-Control", "no-cache")
            .header("User-Agent", "Mozilla/5.0")
        referer?.let { builder.header("Referer", it) }
        httpClient.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("行情请求失败: HTTP ${response.code}")
            return response.body?.string()?.takeIf { it.isNotBlank() }
                ?: throw IOException("行情请求返回为空")
        }
    }

    /**
     * Rows with codes outside the catalog are dropped, but index still counts every original
     * record, so ids stay unique. Example: key blank, code "au", index 3 gives productCode "AU"
     * and id "AU-au-3" if "AU" is in the catalog.
     */
    private fun mapMetalDetails(response: MetalResponse): List<MetalPriceDetail> =
        response.data.mapIndexedNotNull { index, item ->
            val code = item.key.ifBlank { item.code.uppercase() }
            if (code !in MetalPriceCatalog.miniProgramMetalSourceCodes) return@mapIndexedNotNull null
            // The shown price prefers recyclePrice, then referencePrice, then fallbackPrice, and
            // is "--" when all are null.
            val price = item.recyclePrice ?: item.referencePrice ?: item.fallbackPrice ?: "--"
            MetalPriceDetail(
                id = "$code-${item.code}-$index",
                productCode = code,
                name = MetalPriceCatalog.displayNames[code] ?: MetalPriceCatalog.metalName(item.code, item.key),
                price = price,
                priceLabel = "回收价",
                sellPrice = item.fallbackPrice,
                unit = null,
                updatedAt = item.updatedAt,
            )
        }

    private fun mergeCngoldQuotes(
        details: List<MetalPriceDetail>,
        quotes: Map<String, CngoldQuote>?,
    ): List<MetalPriceDetail> = details.map { detail ->
        val quote = quotes?.get(detail.productCode) ?: return@map detail
        // A quote without a time keeps the row's own updatedAt.
        detail.copy(
            changePercent = quote.changePercent,
            updatedAt = quote.updatedAt ?: detail.updatedAt,
        )
    }

    /**
     * Always three rows. The USD row shows the base amount, and a missing CNY or THB rate shows
     * "--" via formatRate.
     */
    private fun makeExchangeRates(response: ExchangeResponse): List<MetalExchangeRate> = listOf(
        MetalExchangeRate("exchange-usd", "美元", formatRate(response.amount), response.date),
        MetalExchangeRate("exchange-cny", "人民币", formatRate(response.rates["CNY"]), response.date),
        MetalExchangeRate("exchange-thb", "泰铢", formatRate(response.rates["THB"]), response.date),
    )

    private fun formatRate(value: Double?): String {
        // Null, non-finite, zero or negative values all show as "--"; otherwise four decimals with
        // a US locale, so 7.1234567 becomes "7.1235" with a dot separator on any device locale.
        if (value == null || value.isInfinite() || value.isNaN() || value <= 0.0) return "--"
        return String.format(java.util.Locale.US, "%.4f", value)
    }

    /**
     * Needs a price from one of four sources plus a change and percent from the scoped chart area;
     * without all three numbers it throws IOException.
     */
    private fun parseShanghaiMainQuote(
        html: String,
        targetCode: String,
        targetName: String,
    ): ShanghaiMainQuote {
        // &amp; is replaced last so that text such as "&amp;quot;" becomes "&quot;" and is not
        // turned into a second, false quote character.
        val content = html.unescapeHtml()
        // The scoped source is only the chart area after the product marker, or the whole page
        // when there is no marker.
        val scopedSource = targetChartSource(content, targetCode, targetName)
        // Fallbacks widen from the scoped display node to whole-page searches for a LastPrice
        // field, a named price field near the name or code, and finally a table row.
        val price = displayPriceNode(scopedSource)
            ?: instrumentLastPrice(content, targetCode)
            ?: priceNearTarget(content, targetCode, targetName)
            ?: priceFromTable(content, targetCode, targetName)
        val priceValue = price?.firstNumber()
        // The change pair is searched only in the scoped source, so another instrument's figures
        // later on the page are not picked up when the marker exists.
        val quoteMatch = SHANGHAI_CHANGE_REGEX.find(scopedSource)
            ?: throw IOException("页面中未找到${targetName}的涨跌幅")
        // firstNumber strips commas and drops a leading "+": "+1,230" gives "1230", while "-0.8"
        // keeps its sign.
        val change = quoteMatch.groupValues[1].firstNumber()
        val changePercent = quoteMatch.groupValues[2].removeSuffix("%").firstNumber()
        if (priceValue == null || change == null || changePercent == null) {
            throw IOException("页面中未找到${targetName}的完整行情")
        }
        return ShanghaiMainQuote(
            price = priceValue,
            change = change,
            changePercent = changePercent,
        )
    }

    /**
     * 从“名称(代码)”标记处截取其后的区域作为查找范围；找不到标记时返回整个页面。
     */
    private fun targetChartSource(source: String, targetCode: String, targetName: String): String {
        // Name and code are escaped, so characters like parentheses in them match literally;
        // whitespace is allowed inside the parentheses.
        val productMarker = Regex(
            "${Regex.escape(targetName)}\\s*\\(\\s*${Regex.escape(targetCode)}\\s*\\)",
            RegexOption.IGNORE_CASE,
        ).find(source) ?: return source
        val start = productMarker.range.first
        // The window is clamped to the page end. A marker at 10,000 in a 12,000-character page
        // gives characters 10,000 to 12,000.
        val endExclusive = (start + CHART_SEARCH_WINDOW).coerceAtMost(source.length)
        return source.substring(start, endExclusive)
    }

    /**
     * 只信任当前品种作用域内的展示节点。
     */
    private fun displayPriceNode(source: String): String? =
        SHANGHAI_DISPLAY_PRICE_REGEX.findAll(source)
            .mapNotNull { match -> match.groupValues[1].stripHtml().firstNumber() }
            .firstOrNull()

    /**
     * 在目标代码的 InstrumentID 之后 1200 个字符内查找 LastPrice；找不到时返回 null。
     */
    private fun instrumentLastPrice(source: String, targetCode: String): String? =
        Regex(
            "[\\\"']?InstrumentID[\\\"']?\\s*:\\s*[\\\"']${Regex.escape(targetCode)}" +
                "[\\\"'][\\s\\S]{0,1200}?[\\\"']?LastPrice[\\\"']?\\s*:\\s*[\\\"']?(-?\\d+(?:,\\d{3})*(?:\\.\\d+)?)(?:[\\\"']|\\b)",
            RegexOption.IGNORE_CASE,
        ).find(source)?.groupValues?.get(1)

    /**
     * Each code or name occurrence is checked in turn, taking a window of PRICE_SEARCH_WINDOW
     * characters on each side; the first price field found wins.
     */
    private fun priceNearTarget(source: String, targetCode: String, targetName: String): String? {
        val markers = Regex(
            "${Regex.escape(targetCode)}|${Regex.escape(targetName)}",
            RegexOption.IGNORE_CASE,
        ).findAll(source)
        for (marker in markers) {
            // A marker spanning 500..505 gives a window from 0, clamped, to 1,706.
            val start = (marker.range.first - PRICE_SEARCH_WINDOW).coerceAtLeast(0)
            val endExclusive = (marker.range.last + PRICE_SEARCH_WINDOW + 1).coerceAtMost(source.length)
            val window = source.substring(start, endExclusive)
            SHANGHAI_PRICE_FIELD_REGEX.find(window)?.groupValues?.get(1)?.let { return it }
        }
        return null
    }

    /**
     * Within each row, a cell containing the code is preferred over one containing the name; the
     * first numeric cell after it gives the price.
     */
    private fun priceFromTable(source: String, targetCode: String, targetName: String): String? {
        val rowRegex = Regex("<tr\\b[^>]*>(.*?)</tr>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        val cellRegex = Regex("<t[dh]\\b[^>]*>(.*?)</t[dh]>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
        for (row in rowRegex.findAll(source)) {
            val cells = cellRegex.findAll(row.groupValues[1]).map { it.groupValues[1].stripHtml() }.toList()
            // Rows that mention neither code nor name are skipped through continue.
            val targetIndex = cells.indexOfFirst { it.contains(targetCode, ignoreCase = true) }
                .takeIf { it >= 0 } ?: cells.indexOfFirst { it.contains(targetName) }.takeIf { it >= 0 } ?: continue
            // If no cell after the match holds a number, the search moves on to the next row.
            cells.drop(targetIndex + 1).firstNotNullOfOrNull { it.firstNumber() }?.let { return it }
        }
        return null
    }

    /**
     * Null input gives null; commas are removed before matching, so "71,230.50" gives "71230.50".
     */
    private fun String?.firstNumber(): String? =
        this?.replace(",", "")?.let { NUMBER_REGEX.find(it)?.value }

    /**
     * Tags become spaces before whitespace is collapsed, so text in adjacent tags does not run
     * together.
     */
    private fun String.stripHtml(): String =
        replace(Regex("<[^>]+>"), " ").replace(Regex("\\s+"), " ").trim()

    private fun String.unescapeHtml(): String = this
        .replace("&quot;", "\"", ignoreCase = true)
        .replace("&#39;", "'", ignoreCase = true)
        .replace("&#x27;", "'", ignoreCase = true)
        .replace("&lt;", "<", ignoreCase = true)
        .replace("&gt;", ">", ignoreCase = true)
        .replace("&amp;", "&", ignoreCase = true)

    /**
     * A null array gives an empty list, and non-object entries are skipped; the "y" and "c" values
     * are trimmed and default to empty strings.
     */
    private fun JSONArray?.toMetalRecords(): List<MetalRecord> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                val item = optJSONObject(index) ?: continue
                add(
                    MetalRecord(
                        key = item.optString("y").trim(),
                        referencePrice = item.optStringOrNull("p"),
                        recyclePrice = item.optStringOrNull("b"),
                        fallbackPrice = item.optStringOrNull("s"),
                        updatedAt = item.optStringOrNull("t"),
                        code = item.optString("c").trim(),
                    ),
                )
            }
        }
    }

    private data class MetalEndpoint(
        val source: String,
        val url: String,
    )

    /**
     * A null field means that source was not fetched or failed, and refresh substitutes data from
     * the previous snapshot for it.
     */
    internal data class FetchResponses(
        val metal: MetalResponse?,
        val exchange: ExchangeResponse?,
        val copper: ShanghaiMainQuote?,
        val nickel: ShanghaiMainQuote?,
        val cngold: Map<String, CngoldQuote>?,
    )

    /**
     * changePercent has its "%" stripped and has passed numericValue; updatedAt is null when the
     * quote time is blank.
     */
    internal data class CngoldQuote(
        val changePercent: String,
        val updatedAt: String?,
    )

    internal data class MetalResponse(
        val code: Int,
        val data: List<MetalRecord>,
    )

    internal data class MetalRecord(
        val key: String,
        val referencePrice: String?,
        val recyclePrice: String?,
        val fallbackPrice: String?,
        val updatedAt: String?,
        val code: String,
    )

    internal data class ExchangeResponse(
        val amount: Double,
        val date: String,
        val rates: Map<String, Double>,
    )

    /**
     * All three numbers are digit strings already cleaned by firstNumber.
     */
    internal data class ShanghaiMainQuote(
        val price: String,
        val change: String,
        val changePercent: String,
        val updatedAt: String? = null,
    ) {
        /**
         * The id format "smm-<metalId>-main" must match the ids that refresh uses to recover
         * copper and nickel from previous.
         */
        fun toDetail(metalId: String, name: String): MetalPriceDetail = MetalPriceDetail(
            id = "smm-$metalId-main",
            productCode = name,
            name = name,
            price = price,
            priceLabel = "最新价",
            change = change,
            changePercent = changePercent,
            updatedAt = updatedAt,
        )
    }

    /**
     * The DoH query URL takes name and type as query parameters and expects an
     * application/dns-json answer.
     */
    internal data class DohEndpoint(
        val hostname: String,
        val url: String,
        val bootstrapAddresses: List<InetAddress>,
    )

    companion object {
        internal const val TAG = "MetalPrice"
        private const val CACHE_KEY = "metal-price.snapshot"
        private const val PREFERRED_ENDPOINT_KEY = "metal-price.preferred-endpoint-index"
        /**
         * Must equal the number of flags counted in refresh.
         */
        private const val SOURCE_COUNT = 5
        /**
         * Total tries per metal endpoint, including the first.
         */
        private const val METAL_REQUEST_ATTEMPTS = 2
        /**
         * Base delay multiplied by the attempt number, so later waits grow linearly.
         */
        private const val METAL_RETRY_BACKOFF_MILLIS = 350L

        // 按顺序尝试：先阿里 DNS，再 Cloudflare。
        internal val DOH_ENDPOINTS = listOf(
            DohEndpoint(
                "dns.alidns.com",
                "https://dns.alidns.com/resolve",
                listOf(InetAddress.getByName("223.5.5.5"), InetAddress.getByName("223.6.6.6")),
            ),
            DohEndpoint(
                "cloudflare-dns.com",
                "https://cloudflare-dns.com/dns-query",
                listOf(InetAddress.getByName("1.1.1.1"), InetAddress.getByName("1.0.0.1")),
            ),
        )
        /**
         * Matches an optional minus, digits and an optional fraction; a leading "+" is never part
         * of the match.
         */
        private val NUMBER_REGEX = Regex("-?\\d+(?:\\.\\d+)?")
        /**
         * The lookbehind stops the field names from matching inside longer identifiers; captured
         * values may contain thousands separators.
         */
        private val SHANGHAI_PRICE_FIELD_REGEX = Regex(
            "(?<![\\w])[\\\"']?(?:price|lastPrice|latestPrice|currentPrice|newPrice|last|close|现价|最新价|成交价)" +
                "[\\\"']?\\s*[:=]\\s*[\\\"']?(-?\\d+(?:,\\d{3})*(?:\\.\\d+)?)(?:[\\\"']|\\b)",
            RegexOption.IGNORE_CASE,
        )
        // 取 class 含 TrendChart_nowPrice__w_Wte 的 span 内容作为展示价格。
        private val SHANGHAI_DISPLAY_PRICE_REGEX = Regex(
            "<span\\b[^>]*class\\s*=\\s*[\\\"'][^\\\"']*\\bTrendChart_nowPrice__w_Wte\\b[^\\\"']*[\\\"'][^>]*>([\\s\\S]*?)</span>",
            RegexOption.IGNORE_CASE,
        )
        /**
         * Keys are the same codes requested in CNGOLD_REALTIME_URL; any other code returned is
         * ignored.
         */
        private val CNGOLD_PRODUCT_CODES = mapOf(
            "JO_92233" to listOf("1_au9999_1", "3_auuk_14"),
            "JO_92232" to listOf("1_ag_45", "3_aguk_15"),
            "JO_92229" to listOf("1_pt_43", "3_ptuk_47"),
            "JO_92230" to listOf("1_pd_44", "3_pduk_48"),
            "JO_92226" to listOf("2_autd_22"),
            "JO_92225" to listOf("2_au9999_5"),
        )
        // 涨跌额节点及紧随其后的 TrendChart_spanChg 涨跌幅节点。
        private val SHANGHAI_CHANGE_REGEX = Regex(
            "<span\\b[^>]*>\\s*([+-]?\\d+(?:,\\d{3})*(?:\\.\\d+)?)\\s*</span>\\s*" +
                "<span\\b[^>]*class\\s*=\\s*[\\\"'][^\\\"']*\\bTrendChart_spanChg__LJsoL\\b[^\\\"']*[\\\"'][^>]*>" +
                "\\s*([+-]?\\d+(?:\\.\\d+)?%)",
            RegexOption.IGNORE_CASE,
        )
        /**
         * Characters searched on each side of a name or code match in priceNearTarget.
         */
        private const val PRICE_SEARCH_WINDOW = 1_200
        /**
         * Length of the scoped chart area taken after the product marker.
         */
        private const val CHART_SEARCH_WINDOW = 5_000

        private const val COPPER_URL = "https://hq.smm.cn/h5/cu"
        private const val CNGOLD_PAGE_URL = "https://www.cngold.org/quote/"
        private const val CNGOLD_REALTIME_URL =
            "https://api.jijinhao.com/realtime/quotejs.htm?codes=JO_92233%2CJO_92232%2CJO_92229%2CJO_92230%2CJO_92226%2CJO_92225&currentPage=1&pageSize=6"
        private const val NICKEL_URL = "https://hq.smm.cn/h5/ni"
        /**
         * List order is the default try order and also the meaning of the stored preferred index,
         * so reordering entries changes which endpoint a saved index selects.
         */
        private val METAL_ENDPOINTS = listOf(
            MetalEndpoint("proxy", "https://metalapi.example/api/v1/prices/public/gold"),
            MetalEndpoint("primary", "https://www.bdj9999.com/price/data2"),
            MetalEndpoint("root", "https://bdj9999.com/price/data2"),
            MetalEndpoint(
                "backup",
                "https://functions.example/api/v1/web/metal/price",
            ),
        )
        /**
         * Requests USD as the base with CNY and THB targets, the only two rates
         * fetchExchangeResponse keeps.
         */
        private const val EXCHANGE_URL = "https://api.frankfurter.app/latest?from=USD&to=CNY,THB"
    }
}
