package lol.serviceme.babelchat.ui

/**
 * This differs from the empty userId default in BabelChatUiState.
 */
private const val LEGACY_DEFAULT_USER_ID = "android-user"
