/*
 * The socket's three connection phases, as the repository and the chat view model report them.
 */
package lol.serviceme.babelchat.data

enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
}
