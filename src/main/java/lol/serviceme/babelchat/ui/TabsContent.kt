package lol.serviceme.babelchat.ui

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

/**
 * Two tabs, indexes 0 and 1; selectedTab holds the selected index, and tapping a tab writes its
 * index.
 */
internal class TabsContent(private val selectedTab: MutableIntState) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Tab(
            selected = selectedTab.value == 0,
            onClick = { selectedTab.value = 0 },
            text = `ComposableSingletons$MetalPriceScreenKt`.lambda_4
        )
        Tab(
            selected = selectedTab.value == 1,
            onClick = { selectedTab.value = 1 },
            text = `ComposableSingletons$MetalPriceScreenKt`.lambda_5
        )
    }
}
