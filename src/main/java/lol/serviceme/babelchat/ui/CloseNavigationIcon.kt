package lol.serviceme.babelchat.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Icon button that calls onClose when tapped, with a shared icon.
 */
internal class CloseNavigationIcon(private val onClose: () -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = onClose,
            content = `ComposableSingletons$MetalPriceScreenKt`.lambda_2
        )
    }
}
