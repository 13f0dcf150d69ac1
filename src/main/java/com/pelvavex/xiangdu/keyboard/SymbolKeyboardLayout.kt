/*
 * Supplies the symbol key rows for each keyboard language and page, and defines state transitions
 * on KeyboardRenderState for entering a mode, flipping symbol pages and switching symbol language.
 * Each transition returns a new copy, or the same instance when nothing applies, so callers must
 * keep the returned value.
 */
package com.pelvavex.xiangdu.keyboard

object SymbolKeyboardLayout {
    /**
     * Shared first row of both primary pages: ten one-character strings, "1" through "0".
     */
    private val digits = "1234567890".map { it.toString() }

    /**
     * All four tables have rows of 10, 10 and 7 keys.
     */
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
     * Both `when` blocks are exhaustive with no else, so a new language or page fails to compile
     * until a table is added here.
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

fun KeyboardRenderState.withKeyboardMode(next: KeyboardMode): KeyboardRenderState {
    // Returning early keeps shift and page intact when the mode does not change.
    if (next == mode) {
        return this
    }
    return copy(
        mode = next,
        symbolReturnMode = if (next == KeyboardMode.SYMBOLS) mode else symbolReturnMode,
        englishShiftArmed = false,
        shift = KeyboardShift.OFF,
        symbolPage = SymbolPage.PRIMARY,
    )
}

fun KeyboardRenderState.switchSymbolPage(): KeyboardRenderState {
    // Has no effect outside symbol mode.
    if (mode != KeyboardMode.SYMBOLS) {
        return this
    }
    return copy(
        symbolPage = when (symbolPage) {
            SymbolPage.PRIMARY -> SymbolPage.SECONDARY
            SymbolPage.SECONDARY -> SymbolPage.PRIMARY
        },
    )
}

fun KeyboardRenderState.switchSymbolLanguage(): KeyboardRenderState {
    if (mode != KeyboardMode.SYMBOLS) {
        return this
    }
    return copy(
        symbolReturnMode =
            if (keyboardLanguage == KeyboardLanguage.ENGLISH) KeyboardMode.PINYIN else KeyboardMode.LATIN,
        symbolPage = SymbolPage.PRIMARY,
    )
}
