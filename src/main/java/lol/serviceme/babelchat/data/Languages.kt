/*
 * Converts between supported language names and backend codes. Any name or code resolves to the
 * name, and the name resolves to its code.
 */
package lol.serviceme.babelchat.data

/**
 * The code the backend uses for each name in Constants.SUPPORTED_LANGUAGES.
 */
private val LANGUAGE_CODES = mapOf(
    "Chinese" to "zh",
    "English" to "en",
    "Japanese" to "ja",
    "Korean" to "ko",
    "Spanish" to "es",
    "German" to "de",
    "French" to "fr",
    "Arabic" to "ar",
    "Indonesian" to "id",
    "Vietnamese" to "vi",
    "Hind" to "hi",
    "Portuguese" to "pt",
    "Russian" to "ru",
    "Ukrainian" to "uk",
)

/**
 * The supported language named by a language name or code, e.g. "ja" and "Japanese" both give
 * "Japanese"; anything else gives null.
 */
fun languageName(value: String): String? {
    // Names must match exactly after trimming, while codes match without regard to case, so " JA "
    // resolves through the ja entry.
    val clean = value.trim()
    return Constants.SUPPORTED_LANGUAGES.firstOrNull { it == clean }
        ?: LANGUAGE_CODES.entries.firstOrNull { it.value.equals(clean, ignoreCase = true) }?.key
}

/**
 * Going through languageName first lets either form of input work: "EN" gives "en". A supported
 * name with no entry in the map gives null.
 */
fun languageCode(name: String): String? = languageName(name)?.let { LANGUAGE_CODES[it] }
