/*
 * Immutable candidate that derives a quality tier from its decode path once, at construction.
 */
package com.pelvavex.xiangdu.keyboard

@Suppress("LongParameterList")
data class PinyinCandidate(
    val text: String,
    val pinyin: String,
    val rank: Int,
    val consumedRawStart: Int = 0,
    val consumedRawEnd: Int = pinyin.length,
    val score: Double = rank.toDouble(),
    val decodeTier: Int = 0,
    val decodePath: List<PinyinDecodeStep> = emptyList(),
    val lexicalSyllables: List<String> = emptyList(),
    val phraseEntry: Boolean = false,
    val uncertainReading: Boolean = false,
    val confidenceGroup: Int = 0,
    val dailyEntry: Boolean = false
) {
    // The first matching trait of the decode path wins, from typos down to exact matches.
    val quality: PinyinCandidateQuality = when {
        // A path with a single step counts as a lexical typo, and a path with two or more steps
        // counts as a compound typo.
        decodePath.any { it.typoCount > 0 } ->
            if (decodePath.size == 1) PinyinCandidateQuality.TYPO_LEXICAL else PinyinCandidateQuality.TYPO_COMPOUND
        decodePath.any { it.fuzzyCount > 0 } -> PinyinCandidateQuality.FUZZY
        decodePath.any { it.completion != null } -> PinyinCandidateQuality.COMPLETION
        // Abbreviated or partial syllables only decide the tier when no step carries a typo, fuzzy
        // match or completion.
        decodePath.any { it.abbreviatedSyllables > 0 || it.partialSyllables > 0 } ->
            PinyinCandidateQuality.MIXED_JIANPIN
        decodePath.size > 1 -> PinyinCandidateQuality.EXACT_COMPOUND
        else -> if (decodePath.singleOrNull()?.phraseEntry == true) {
            PinyinCandidateQuality.EXACT_PHRASE
        } else {
            PinyinCandidateQuality.STRONG_EXACT_LEXICAL
        }
    }
}
