/*
 * Tests MetalPriceRepository against a local PriceServer that serves samplePrices, with the device
 * put online first. Each test refreshes through runBlocking, starting from the cached snapshot or
 * from an earlier one, and checks how many sources answered, the parsed values, and which parts
 * fall back to the previous snapshot when the server fails chosen endpoints. The server logs each
 * request as host and path, so tests can assert the order of calls or that a call never happened.
 */
package lol.serviceme.babelchat.data

import android.app.Application
import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import java.io.IOException
import kotlinx.coroutines.runBlocking
import lol.serviceme.babelchat.samplePrices
import lol.serviceme.babelchat.stubs.HostDevice
import lol.serviceme.babelchat.stubs.PriceServer
import lol.serviceme.babelchat.stubs.PriceServer.Failure
import lol.serviceme.babelchat.stubs.SmmQuote
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class MetalPriceRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: PriceServer
    private lateinit var repository: MetalPriceRepository
    /**
     * Alternate endpoints for a single source, the metal table. The refresh counts them as one
     * source, tried in this order until one answers.
     */
    private val metalSources = listOf(
        "metalapi.example/api/v1/prices/public/gold",
        "www.bdj9999.com/price/data2",
        "bdj9999.com/price/data2",
        "functions.example/api/v1/web/metal/price",
    )
    /**
     * Eight endpoints make five sources: the metal table, exchange rates, copper, nickel, and the
     * quote feed that supplies the au9999 change percent.
     */
    private val allSources = metalSources +
        listOf("api.frankfurter.app/latest", "hq.smm.cn/h5/cu", "hq.smm.cn/h5/ni", "api.jijinhao.com/realtime/quotejs.htm")

    @Before
    fun setUp() {
        HostDevice.goOnline(app)
        server = PriceServer(samplePrices).start()
        repository = MetalPriceRepository(app)
    }

    @After
    fun tearDown() = server.close()

    /**
     * The default argument is evaluated at each call, so every refresh starts from whatever is
     * cached by then.
     */
    private fun refresh(previous: MetalPriceSnapshot? = repository.loadCached(), refreshExchange: Boolean = true) =
        runBlocking { repository.refresh(previous, refreshExchange) }

    /**
     * Matches on id as well as productCode because the SMM rows are looked up by id.
     */
    private fun MetalPriceSnapshot.price(id: String) = details.first { it.productCode == id || it.id == id }.price

    private fun MetalPriceSnapshot.rate(name: String) = exchangeRates.first { it.name == name }.price

    @Test
    fun refreshFillsAndCachesTheSnapshotFromAllFiveSources() {
        val result = refresh()
        // All five sources answered, with the metal table served by its first endpoint, so the
        // result is not partial.
        assertEquals(5, result.successfulSources)
        assertFalse(result.isPartial)
        val snapshot = result.snapshot
        assertEquals(12, snapshot.details.count { it.productCode in MetalPriceCatalog.miniProgramMetalSourceCodes })
        assertEquals("958.60", snapshot.price("1_au9999_1"))
        assertEquals("0.42", snapshot.details.first { it.productCode == "3_auuk_14" }.changePercent)
        // This row gets its change percent from the quote feed, while its absolute change stays
        // null with this data.
        assertEquals(null, snapshot.details.first { it.productCode == "1_au9999_1" }.change)
        assertEquals("88940", snapshot.price("smm-copper-main"))
        assertEquals("-0.73", snapshot.details.first { it.id == "smm-nickel-main" }.changePercent)
        assertEquals("7.0800", snapshot.rate("人民币"))
        assertEquals("2026-12-15", snapshot.exchangeRateUpdatedAt)
        assertEquals("2026-12-15 10:30:00", snapshot.sourceUpdatedAt)
        // Reading the cache back returns the same prices and the same savedAt.
        assertEquals(snapshot.details.map { it.price }, repository.loadCached()!!.details.map { it.price })
        assertEquals(snapshot.savedAt, repository.loadCached()!!.savedAt)
    }

    @Test
    fun aFailedSourceKeepsItsCachedPart() {
        val first = refresh().snapshot
        // Every value changes here, so each case shows which parts came from the new table and
        // which were kept from first.
        server.table = samplePrices.copy(
            metals = samplePrices.metals.mapValues { "1.00" },
            usdToCny = 7.5,
            copper = SmmQuote("70000", "1", "1%"),
            nickel = SmmQuote("100000", "1", "1%"),
        )
        // Expected values are au9999, the CNY rate, copper and nickel. The failing source keeps
        // first's value and every other source takes the new one. For example, when the metal
        // endpoints fail, 958.60 stays but the rate becomes 7.5 shown as 7.5000.
        val cases = mapOf(
            metalSources to listOf("958.60", "7.5000", "70000", "100000"),
            listOf("api.frankfurter.app/latest") to listOf("1.00", "7.0800", "70000", "100000"),
            listOf("hq.smm.cn/h5/cu") to listOf("1.00", "7.5000", "88940", "100000"),
            listOf("hq.smm.cn/h5/ni") to listOf("1.00", "7.5000", "70000", "119350"),
        )
        cases.forEach { (failing, expected) ->
            server.failures.clear()
            failing.forEach { server.failures[it] = Failure.HTTP_ERROR }
            val result = refresh(previous = first)
            // Exactly one source fails in each case, so four of the five still answer.
            assertEquals(4, result.successfulSources)
            val snapshot = result.snapshot
            val seen = listOf(snapshot.price("1_au9999_1"), snapshot.rate("人民币"), snapshot.price("smm-copper-main"), snapshot.price("smm-nickel-main"))
            assertEquals("failing $failing", expected, seen)
        }
    }

    @Test
    fun theEndpointThatAnsweredIsTriedFirstAfterOneRetryOfAFailingOne() {
        // Only the first endpoint fails. The log shows it asked twice, then the second endpoint,
        // which answered.
        server.failures["metalapi.example/api/v1/prices/public/gold"] = Failure.HTTP_ERROR
        refresh()
        // Filters the log down to the metal endpoints by their path endings.
        val metal = { server.requests.filter { it.endsWith("/gold") || it.endsWith("/data2") || it.endsWith("/price") } }
        assertEquals(
            listOf("metalapi.example/api/v1/prices/public/gold", "metalapi.example/api/v1/prices/public/gold", "www.bdj9999.com/price/data2"),
            metal(),
        )
        server.requests.clear()
        server.failures.clear()
        refresh()
        // The next refresh starts from the endpoint that last answered, so the first endpoint is
        // not asked even though it now works.
        assertEquals(listOf("www.bdj9999.com/price/data2"), metal())
    }

    @Test
    fun allSourcesFailedKeepsTheCacheOrThrowsWithout() {
        allSources.forEach { server.failures[it] = Failure.REFUSED }
        // Nothing is cached yet in this test, so a refresh in which every endpoint is refused
        // throws.
        val error = assertThrows(IOException::class.java) { refresh() }
        assertEquals("暂时无法获取行情", error.message)

        server.failures.clear()
        // This refresh caches a snapshot, so the all-failing refresh after it falls back instead
        // of throwing.
        val cached = refresh().snapshot
        allSources.forEach { server.failures[it] = Failure.HTTP_ERROR }
        val result = refresh()
        // Zero sources answered, yet a result still comes back holding the cached prices and
        // rates.
        assertEquals(0, result.successfulSources)
        assertEquals(cached.details.map { it.price }, result.snapshot.details.map { it.price })
        assertEquals(cached.exchangeRates, result.snapshot.exchangeRates)
    }

    @Test
    fun noValidatedNetworkThrowsBeforeAnyRequest() {
        val connectivityManager = app.getSystemService(ConnectivityManager::class.java)
        // Empty capabilities on the active network make refresh throw, and the server log stays
        // empty.
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.activeNetwork, ShadowNetworkCapabilities.newInstance())
        val error = assertThrows(IOException::class.java) { refresh() }
        assertEquals("网络尚未连接", error.message)
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun aRefusedSourceMakesThePartialCount() {
        // A refused quote feed lowers the count to four, marks the result partial, and leaves
        // au9999 without a change percent.
        server.failures["api.jijinhao.com/realtime/quotejs.htm"] = Failure.REFUSED
        val result = refresh()
        assertEquals(4, result.successfulSources)
        assertTrue(result.isPartial)
        assertEquals(null, result.snapshot.details.first { it.productCode == "1_au9999_1" }.changePercent)
    }

    @Test
    fun withoutRefreshExchangeTheRatesAreLeftAlone() {
        val first = refresh().snapshot
        // A different USD rate would show in the rates if they were fetched again.
        server.table = samplePrices.copy(usdToCny = 9.0)
        server.requests.clear()
        // With refreshExchange false, the rates are carried over from the cached snapshot and the
        // exchange host is never called, yet the result still counts five sources.
        val result = refresh(refreshExchange = false)
        assertEquals(first.exchangeRates, result.snapshot.exchangeRates)
        assertEquals(5, result.successfulSources)
        assertFalse(server.requests.any { it.startsWith("api.frankfurter.app") })
    }
}
