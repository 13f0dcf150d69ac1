/*
 * Immutable snapshot of everything the keyboard needs to draw itself. Defaults describe pinyin
 * mode on the QWERTY layout with shift off. Three derived getters work out the letter case,
 * whether the nine-key layout applies, and the keyboard language from the stored fields.
 */
package com.pelvavex.xiangdu.keyboard

data class KeyboardRenderState(
    val mode: KeyboardMode = KeyboardMode.PINYIN,
    val symbolReturnMode: KeyboardMode = KeyboardMode.PINYIN,
    val lookup: PinyinLookup = PinyinLookup("", ""),
    val englishShiftArmed: Boolean = false,
    val shift: KeyboardShift = KeyboardShift.OFF,
    val editorProfile: KeyboardEditorProfile = KeyboardEditorProfile(),
    val sensitive: Boolean = false,
    val voiceEnabled: Boolean = true,
    val assistantEnabled: Boolean = true,
    val englishSuggestions: List<String> = emptyList(),
    val editorAction: ResolvedEditorAction = ResolvedEditorAction.NewlineFallback,
    val symbolPage: SymbolPage = SymbolPage.PRIMARY,
    val chineseLayout: ChineseKeyboardLayout = ChineseKeyboardLayout.QWERTY,
) {
    /**
     * Uppercase applies when the English shift is armed or the shift is in any state other than
     * OFF, so ONCE and LOCKED count alike.
     */
    val uppercase: Boolean
        get() = englishShiftArmed || shift != KeyboardShift.OFF

    /**
     * The nine-key layout is used only when all four conditions hold: pinyin mode, the nine-key
     * choice, a TEXT editor, and a non-sensitive field; otherwise the stored layout choice is
     * ignored.
     */
    val nineKey: Boolean
        get() = mode == KeyboardMode.PINYIN &&
            chineseLayout == ChineseKeyboardLayout.NINE_KEY &&
            editorProfile.kind == EditorKeyboardKind.TEXT &&
            !sensitive

    /**
     * While the symbols page is shown, the language follows the mode the keyboard returns to, so
     * symbols opened from LATIN report ENGLISH and every other case reports CHINESE.
     */
    val keyboardLanguage: KeyboardLanguage
        get() = if (
            (if (mode == KeyboardMode.SYMBOLS) symbolReturnMode else mode) == KeyboardMode.LATIN
        ) {
            KeyboardLanguage.ENGLISH
        } else {
            KeyboardLanguage.CHINESE
        }
}
