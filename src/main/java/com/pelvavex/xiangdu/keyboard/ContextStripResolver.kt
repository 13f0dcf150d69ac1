/*
 * Chooses the strip content from the render state. Sensitive fields always get the toolbar. Pinyin
 * shows candidates only for valid, non-empty input, and Latin shows English suggestions when there
 * are any.
 */
package com.pelvavex.xiangdu.keyboard

internal object ContextStripResolver {
    fun resolve(state: KeyboardRenderState): ContextStripMode = when {
        state.sensitive -> ContextStripMode.TOOLBAR
        state.mode == KeyboardMode.PINYIN &&
            (state.lookup.input.isEmpty() || state.lookup.invalidInput) -> ContextStripMode.TOOLBAR
        state.mode == KeyboardMode.PINYIN -> ContextStripMode.CHINESE_CANDIDATES
        state.mode == KeyboardMode.LATIN && state.englishSuggestions.isNotEmpty() ->
            ContextStripMode.ENGLISH_SUGGESTIONS
        else -> ContextStripMode.TOOLBAR
    }
}
