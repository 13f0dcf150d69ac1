package com.pelvavex.xiangdu.keyboard

/**
 * Each language has two symbol pages of three rows. Rows hold 10, 10 and 7 keys on every page, so
 * the grid shape stays the same across pages and languages.
 */
object SymbolKeyboardLayout {
    /**
     * Shared as the first row of both primary pages.
     */
    private val digits = "1234567890".map { it.toString() }

    private val chinesePrimary = listOf(
        digits,
        listOf("-", "/", "：", "；", "（", "）", "—", "@", "\u201c", "\u201d"),
        listOf("…", "～", "、", "？", "！", "。", "，"),
    )
    private val chineseSecondary = listOf(
        listOf("【", "】", "{", "}", "#", "%", "^", "*", "+", "="),
        listOf("_", "\\", "|", "《", "》", "￥", "$", "&", "·", "'"),
        listOf("～", "[", "]", "…", "@", "！", "、"),
    )

    private val englishPrimary = listOf(
        digits,
        listOf("-", "/", ":", ";", "(", ")", "—", "$", "&", "\""),
        listOf("…", "~", ",", "?", "!", ".", "'"),
    )
    private val englishSecondary = listOf(
        listOf("[", "]", "{", "}", "#", "%", "^", "*", "+", "="),
        listOf("`", "\\", "|", "<", ">", "¥", "€", "£", "$", "·"),
        listOf("~", "_", "…", "@", "!", "'", "\""),
    )

    /**
     * The shared list instances are returned, so every caller sees the same rows. The `when`
     * branches cover every enum value, so adding a language or page fails to compile until it is
     * mapped here.
     */
    fun rows(language: KeyboardLanguage, page: SymbolPage): List<List<String>> = when (language) {
        KeyboardLanguage.CHINESE -> when (page) {
            SymbolPage.PRIMARY -> chinesePrimary
            SymbolPage.SECONDARY -> chineseSecondary
        }

        KeyboardLanguage.ENGLISH -> when (page) {
            SymbolPage.PRIMARY -> englishPrimary
            SymbolPage.SECONDARY -> englishSecondary
        }
    }
}
