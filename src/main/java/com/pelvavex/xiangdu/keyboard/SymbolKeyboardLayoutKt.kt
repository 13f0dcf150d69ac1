@file:JvmName("SymbolKeyboardLayoutKt")

package com.pelvavex.xiangdu.keyboard

/**
 * Asking for the current mode returns this same instance, so caps lock and shift survive.
 */
fun KeyboardRenderState.withKeyboardMode(next: KeyboardMode): KeyboardRenderState {
    if (next == mode) {
        return this
    }
    // Entering SYMBOLS records the mode to return to. Leaving it keeps the recorded mode, and any
    // switch starts on the primary page with caps and shift cleared.
    return copy(
        mode = next,
        symbolReturnMode = if (next == KeyboardMode.SYMBOLS) mode else symbolReturnMode,
        englishShiftArmed = false,
        shift = KeyboardShift.OFF,
        symbolPage = SymbolPage.PRIMARY,
    )
}

/**
 * Only meaningful inside SYMBOLS; elsewhere the state is returned unchanged.
 */
fun KeyboardRenderState.switchSymbolPage(): KeyboardRenderState {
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

/**
 * The mode stays SYMBOLS. Only the mode restored on exit flips between PINYIN and LATIN, and the
 * page resets to PRIMARY.
 */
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
