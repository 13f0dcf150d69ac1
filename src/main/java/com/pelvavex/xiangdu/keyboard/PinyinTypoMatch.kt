package com.pelvavex.xiangdu.keyboard

/**
 * A syllable reached from mistyped input by one edit: what was typed, the edit, and its score
 * penalty. correctionRawEnd, when set, is where the corrected span ends in the raw input.
 */
data class PinyinTypoMatch(
    val actualInput: String,
    val operation: PinyinTypoOperation,
    val scorePenalty: Double,
    val correctionRawEnd: Int? = null,
) {
    val editDistance: Int get() = 1
}
