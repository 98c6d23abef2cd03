/*
 * Lists the three outcomes a send can report: accepted, duplicate or failed.
 */
package lol.serviceme.babelchat.data

enum class SendStatus {
    ACCEPTED,
    DUPLICATE,
    FAILED,
}
