/*
 * Immutable pair of remaining syllable strings and a score penalty.
 */
package com.pelvavex.xiangdu.keyboard

data class PinyinPhraseCompletion(
    val remainingSyllables: List<String>,
    val scorePenalty: Double,
)
