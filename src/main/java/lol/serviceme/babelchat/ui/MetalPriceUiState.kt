package lol.serviceme.babelchat.ui

import lol.serviceme.babelchat.data.MetalPriceSnapshot

/**
 * UI state for the metal price page.
 */
data class MetalPriceUiState(
    val snapshot: MetalPriceSnapshot? = null,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val isPartial: Boolean = false
)
