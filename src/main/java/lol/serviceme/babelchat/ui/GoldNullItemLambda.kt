/*
 * Ignores its argument and always returns null, whatever value it receives.
 */
package lol.serviceme.babelchat.ui

val GoldNullItemLambda: (Any?) -> Any? =
    { null }
