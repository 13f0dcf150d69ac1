/*
 * Raw syllable fuzzily matched to a legal one; fuzzyCount is the number of listed rules.
 */
package com.pelvavex.xiangdu.keyboard

data class PinyinFuzzyMatch(
    val rawSyllable: String,
    val matchedLegalSyllable: String,
    val rules: List<PinyinFuzzyRule>,
    val scorePenalty: Double,
) {
    val fuzzyCount: Int get() = rules.size
}
