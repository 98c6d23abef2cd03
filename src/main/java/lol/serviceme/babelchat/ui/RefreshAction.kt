package lol.serviceme.babelchat.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class RefreshAction(
    private val viewModel: MetalPriceViewModel,
    private val state: State<MetalPriceUiState>
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Disabled while isLoading is true, so no refresh can be started during a load; state is
        // read on each recomposition.
        IconButton(
            enabled = !state.value.isLoading,
            onClick = { viewModel.refresh(true) },
            content = `ComposableSingletons$MetalPriceScreenKt`.lambda_3
        )
    }
}
