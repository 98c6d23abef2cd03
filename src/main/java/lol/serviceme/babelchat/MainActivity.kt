/*
 * Shows the metal price screen, which calls finish when closed. It also creates the chat view
 * model as the activity starts, so topic loading and sync begin even though no chat screen is
 * shown.
 */
package lol.serviceme.babelchat

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import lol.serviceme.babelchat.ui.BabelChatViewModel
import lol.serviceme.babelchat.ui.MetalPriceScreen
import lol.serviceme.babelchat.ui.MetalPriceViewModel

/**
 * The launcher activity, also opened by the widget's OPEN_METALS tap: it shows the metal prices.
 * The chat has no screen; its view model loads the profile and topics and opens the sync socket.
 */
class MainActivity : ComponentActivity() {
    /**
     * Left public because the tests read the chat view model from the activity.
     */
    val chatViewModel: BabelChatViewModel by viewModels()
    private val metalViewModel: MetalPriceViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // viewModels() is lazy, so reading state here is what creates the chat view model.
        chatViewModel.state
        setContent { MetalPriceScreen(metalViewModel, onClose = ::finish) }
    }
}
