/*
 * Keeps the metal price screen's state in a StateFlow, seeded from the repository's cached
 * snapshot and replaced after each refresh. Manual and automatic refreshes both run through a
 * mutex-guarded routine that asks the repository for new prices and re-fetches exchange rates at
 * most every five minutes unless forced. Successful results update the state and are pushed to the
 * widget provider.
 */
package lol.serviceme.babelchat.ui

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import lol.serviceme.babelchat.data.MetalPriceRefreshResult
import lol.serviceme.babelchat.data.MetalPriceRepository
import lol.serviceme.babelchat.widget.MetalPriceWidgetProvider

class MetalPriceViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = MetalPriceRepository(application)
    /**
     * The cached snapshot gives the UI data before the first refresh; it may be null, which
     * changes how failures are reported.
     */
    private val _state = MutableStateFlow(MetalPriceUiState(snapshot = repository.loadCached()))
    val state: StateFlow<MetalPriceUiState> = _state.asStateFlow()
    /**
     * Serializes refreshes so the auto-refresh loop and manual calls never read the snapshot or
     * exchange timestamp concurrently.
     */
    private val refreshMutex = Mutex()
    private var autoRefreshJob: Job? = null
    /**
     * Null means exchange rates have not been fetched in the current auto-refresh run, so the next
     * refresh includes them.
     */
    private var lastExchangeRefreshAt: Long? = null

    fun startAutoRefresh() {
        if (autoRefreshJob?.isActive == true) {
            return
        }
        // Each new run therefore fetches exchange rates on its first pass.
        lastExchangeRefreshAt = null
        autoRefreshJob = viewModelScope.launch {
            // Five passes at 0, 20, 40, 60 and 80 seconds, then the loop ends; only the first
            // falls due for exchange rates, since 80 s is under five minutes.
            repeat(MAX_AUTO_REFRESH_COUNT) { index ->
                if (!isActive) return@launch
                refreshInternal()
                if (index < MAX_AUTO_REFRESH_COUNT - 1) {
                    delay(METAL_REFRESH_INTERVAL_MILLIS)
                }
            }
        }
    }

    fun stopAutoRefresh() {
        autoRefreshJob?.cancel()
        autoRefreshJob = null
    }

    fun refresh(forceExchange: Boolean = false) {
        // This check happens outside the mutex.
        if (_state.value.isLoading) return
        viewModelScope.launch {
            refreshInternal(forceExchange)
        }
    }

    private suspend fun refreshInternal(forceExchange: Boolean = false) {
        refreshMutex.withLock {
            val now = SystemClock.elapsedRealtime()
            // Exchange rates are refreshed at most every EXCHANGE_REFRESH_INTERVAL_MILLIS unless forced.
            val refreshExchange = forceExchange || lastExchangeRefreshAt?.let {
                // With the last refresh at 0 and now at 299_999 this is false; at 300_000 it is
                // true.
                now - it >= EXCHANGE_REFRESH_INTERVAL_MILLIS
            } != false
            if (refreshExchange) {
                // Recorded before the call, so a failed refresh still delays the next exchange
                // fetch.
                lastExchangeRefreshAt = now
            }
            val current = _state.value.snapshot
            _state.value = _state.value.copy(isLoading = true, errorMessage = null)
            runCatching { repository.refresh(current, refreshExchange) }
                .onSuccess(::applyResult)
                .onFailure { error ->
                    _state.value =
                        _state.value.copy(
                            isLoading = false,
                            errorMessage =
                                if (current == null) {
                                    // An error is shown only when there is no snapshot; otherwise
                                    // the old data stays silently.
                                    error.localizedMessage ?: "暂时无法获取行情"
                                } else {
                                    null
                                }
                        )
                }
        }
    }

    private fun applyResult(result: MetalPriceRefreshResult) {
        _state.value =
            _state.value.copy(
                snapshot = result.snapshot,
                isLoading = false,
                errorMessage =
                    if (result.successfulSources == 0) {
                        "暂时无法获取行情，请稍后重试。"
                    } else {
                        null
                    },
                isPartial = result.isPartial
            )
        MetalPriceWidgetProvider.notifyDataChanged(getApplication(), result.snapshot)
    }

    override fun onCleared() {
        // Cancels the loop so no refresh outlives the ViewModel.
        stopAutoRefresh()
        super.onCleared()
    }

    companion object {
        private const val METAL_REFRESH_INTERVAL_MILLIS = 20_000L
        private const val EXCHANGE_REFRESH_INTERVAL_MILLIS = 5 * 60_000L
        private const val MAX_AUTO_REFRESH_COUNT = 5
    }
}
