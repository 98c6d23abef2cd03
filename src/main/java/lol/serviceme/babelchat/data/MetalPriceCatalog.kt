/*
 * Groups metal price source codes into feeds and maps them to Chinese display labels. Each code's
 * leading digit matches its list: 1 for recovery prices, 2 for sh exchange quotes and 3 for
 * international quotes. The three lists are merged into one set, and a smaller overlapping list
 * picks ten of them. The core list ties each app-level metal id to either a source code or an
 * smmName, plus a unit label. metalName turns a short element code into a label and falls back to
 * substrings of a key.
 */
package lol.serviceme.babelchat.data

object MetalPriceCatalog {
    /**
     * Standard number of grams in one troy ounce, for converting between per-ounce and per-gram
     * prices.
     */
    const val gramsPerTroyOunce = 31.1034768

    val recoverySourceCodes = listOf(
        "1_au9999_1",
        "1_ag_45",
        "1_pt_43",
        "1_pd_44",
        "1_rh_65",
        "1_ir_51",
        "1_ir_60",
        "1_ru_61",
        "1_os_69",
    )

    val shExchangeSourceCodes = listOf(
        "2_autd_22",
        "2_au9999_5",
        "2_pt9995_9",
        "2_agtd_8",
    )

    val internationalSourceCodes = listOf(
        "3_auuk_14",
        "3_aguk_15",
        "3_ptuk_47",
        "3_pduk_48",
    )

    /**
     * Ten codes drawn from the lists above: the first four recovery codes, the first two sh
     * exchange codes and all four international ones.
     */
    val cngoldSourceCodes = listOf(
        "1_au9999_1",
        "1_ag_45",
        "1_pt_43",
        "1_pd_44",
        "2_autd_22",
        "2_au9999_5",
        "3_auuk_14",
        "3_aguk_15",
        "3_ptuk_47",
        "3_pduk_48",
    )

    /**
     * The prefixes differ, so nothing overlaps and the set holds 9 + 4 + 4 = 17 codes.
     */
    val miniProgramMetalSourceCodes = (recoverySourceCodes + shExchangeSourceCodes + internationalSourceCodes).toSet()

    /**
     * Each of the 17 codes in the set above has an entry here.
     */
    val displayNames = mapOf(
        "1_au9999_1" to "黄金",
        "1_ag_45" to "白银",
        "1_pt_43" to "铂金",
        "1_pd_44" to "钯金",
        "1_rh_65" to "粗铑",
        "1_ir_51" to "纯铱",
        "1_ir_60" to "粗铱",
        "1_ru_61" to "粗钌",
        "1_os_69" to "粗锇",
        "2_autd_22" to "黄金(T+D)",
        "2_au9999_5" to "黄金99.99",
        "2_pt9995_9" to "铂金99.95",
        "2_agtd_8" to "白银(T+D)",
        "3_auuk_14" to "伦敦金",
        "3_aguk_15" to "伦敦银",
        "3_ptuk_47" to "伦敦铂",
        "3_pduk_48" to "伦敦钯",
    )

    /**
     * Ten entries use a sourceCode and two use an smmName; none here sets both.
     */
    val core = listOf(
        MetalPriceDefinition("gold", "黄金", "1_au9999_1", null, "回收价"),
        MetalPriceDefinition("silver", "白银", "1_ag_45", null, "回收价"),
        MetalPriceDefinition("platinum", "铂金", "1_pt_43", null, "回收价"),
        MetalPriceDefinition("palladium", "钯金", "1_pd_44", null, "回收价"),
        MetalPriceDefinition("rhodium", "粗铑", "1_rh_65", null, "回收价"),
        MetalPriceDefinition("ruthenium", "粗钌", "1_ru_61", null, "回收价"),
        MetalPriceDefinition("international-gold", "伦敦金", "3_auuk_14", null, "国际价"),
        MetalPriceDefinition("international-silver", "伦敦银", "3_aguk_15", null, "国际价"),
        MetalPriceDefinition("international-platinum", "伦敦铂", "3_ptuk_47", null, "国际价"),
        MetalPriceDefinition("international-palladium", "伦敦钯", "3_pduk_48", null, "国际价"),
        MetalPriceDefinition("copper", "铜", null, "沪铜主连", "最新价"),
        MetalPriceDefinition("nickel", "镍", null, "沪镍主连", "最新价"),
    )

    /**
     * The code is lowercased first, so metalName("CU", "") gives 铜; metalName("rh", "x_au") misses
     * the first list and gives 黄金 through the key.
     */
    fun metalName(code: String, key: String): String {
        return when (code.lowercase()) {
            "au" -> "黄金"
            "ag" -> "白银"
            "pt" -> "铂金"
            "pd" -> "钯金"
            "cu" -> "铜"
            "al" -> "铝"
            "zn" -> "锌"
            "ni" -> "镍"
            "sn" -> "锡"
            "pb" -> "铅"
            else -> when {
                // Key checks run in order, so a key containing both au and ag resolves to 黄金.
                key.lowercase().contains("au") -> "黄金"
                key.lowercase().contains("ag") -> "白银"
                key.lowercase().contains("pt") -> "铂金"
                key.lowercase().contains("pd") -> "钯金"
                // An empty code with no key match gets the generic label; any other code comes
                // back uppercased, so "rh" becomes "RH".
                code.isEmpty() -> "金属"
                else -> code.uppercase()
            }
        }
    }
}
