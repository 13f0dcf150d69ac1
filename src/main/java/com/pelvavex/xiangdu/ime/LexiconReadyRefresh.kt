/*
 * Asks the keyboard controller, if one exists, to refresh candidates with a lexicon-ready reason.
 */
package com.pelvavex.xiangdu.ime

internal class LexiconReadyRefresh(
    private val service: XiangduInputMethodService
) {
    suspend operator fun invoke() {
        service.keyboardController?.refreshCandidates("LEXICON_READY")
    }
}
