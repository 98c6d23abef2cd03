package lol.serviceme.babelchat.data

import org.json.JSONObject

/**
 * Missing keys, JSON null and blank strings all yield null.
 */
internal fun JSONObject.optStringOrNull(key: String): String? =
    if (!has(key) || isNull(key)) null else optString(key).takeIf { it.isNotBlank() }
