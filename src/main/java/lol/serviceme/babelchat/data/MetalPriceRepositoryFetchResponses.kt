/*
 * Starts up to five price fetches as async children of the caller's scope and then combines their
 * results into one FetchResponses. The sources are metal, optional exchange, Shanghai copper,
 * Shanghai nickel and cngold. Each fetch is wrapped in runCatching, so an exception in one source
 * never cancels the others.
 */
package lol.serviceme.babelchat.data

import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Fetches every source concurrently; a source that fails yields null.
internal suspend fun CoroutineScope.fetchResponses(
    repository: MetalPriceRepository,
    refreshExchange: Boolean
): MetalPriceRepository.FetchResponses {
    // The call returns at once with a Deferred, so every later fetch starts before anything is
    // awaited.
    val metalDeferred = async { runCatching { repository.fetchMetalResponse() }.getOrNull() }
    // When refreshExchange is false, no exchange request runs and exchange stays null, the
    // same as a failure.
    val exchangeDeferred = if (refreshExchange) {
        async { runCatching { repository.fetchExchangeResponse() }.getOrNull() }
    } else {
        null
    }
    val shanghaiCopperDeferred = async { runCatching { repository.fetchShanghaiCopperQuote() }.getOrNull() }
    val shanghaiNickelDeferred = async { runCatching { repository.fetchShanghaiNickelQuote() }.getOrNull() }
    // Only cngold's outcome is logged: success logs the quote count and each key's changePercent.
    val cngoldQuotesDeferred = async {
        runCatching { repository.fetchCngoldQuotes() }
            .onSuccess { quotes ->
                Log.i(
                    MetalPriceRepository.TAG,
                    "cngold fetch succeeded mappedCount=${quotes.size} changePercent=${quotes.mapValues { it.value.changePercent }}"
                )
            }
            .onFailure { throwable ->
                Log.w(MetalPriceRepository.TAG, "cngold fetch failed: ${throwable.message}", throwable)
            }
            .getOrNull()
    }
    // All requests are started before the first await, so the total wait is about as long as the
    // slowest source.
    return MetalPriceRepository.FetchResponses(
        metal = metalDeferred.await(),
        exchange = exchangeDeferred?.await(),
        copper = shanghaiCopperDeferred.await(),
        nickel = shanghaiNickelDeferred.await(),
        cngold = cngoldQuotesDeferred.await()
    )
}
