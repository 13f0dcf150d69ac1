/*
 * An immutable set of size caps and scoring weights for pinyin decoding, with defaults for every
 * field. The init block checks all values when an instance is built, and also when copy() builds
 * one. A bad value makes construction fail, so code that holds a config never sees out-of-range
 * settings.
 */
package com.pelvavex.xiangdu.keyboard

/**
 * 拼音解码参数。
 */
data class PinyinDecodeConfig(
    val maxWordSyllables: Int = 8,
    val maxCandidatesPerSpan: Int = 12,
    val maxPathsPerPosition: Int = 24,
    val maxPathsPerTier: Int = 8,
    val maxVisibleCandidates: Int = 32,
    val reservedPartialCandidates: Int = 4,
    val maxJianpinSyllables: Int = 8,
    val maxTraversalStatesPerStart: Int = 4_096,
    val maxEdgesPerStart: Int = 256,
    val maxQueryChars: Int = 128,
    val wordBoundaryPenalty: Double = 0.5,
    val fullLexicalWordBonus: Double = 0.75,
    val abbreviationPenalty: Double = 0.25,
    val partialPenalty: Double = 0.1,
    val maxFuzzyEdgesPerPath: Int = 2,
    val maxFuzzyPathsPerPosition: Int = 4,
    val maxFuzzyTraversalStatesPerStart: Int = 256,
    val maxFuzzyEdgesPerStart: Int = 32,
    val reservedFuzzyCandidates: Int = 4,
    val fuzzyPenalty: Double = 1.25,
    val maxTypoEditDistance: Int = 1,
    val maxTypoPathsPerPosition: Int = 4,
    val maxTypoTraversalStatesPerStart: Int = 96,
    val maxTypoTraversalStatesPerQuery: Int = 768,
    val maxTypoEdgesPerStart: Int = 24,
    val reservedTypoCandidates: Int = 4,
    val typoPenalty: Double = 2.5,
    val adjacentKeyTypoPenalty: Double = 2.0,
    val maxCompletionsPerNode: Int = 4,
    val maxCompletionPathsPerPosition: Int = 4,
    val maxCompletionEdgesPerStart: Int = 16,
    val reservedCompletionCandidates: Int = 2,
    val minCompletionRawChars: Int = 2,
    val completionPenalty: Double = 1.0,
) {
    /**
     * Each require throws IllegalArgumentException at the first failed check. For example,
     * maxWordSyllables = 0 fails here.
     */
    init {
        require(maxWordSyllables > 0)
        require(maxCandidatesPerSpan > 0)
        require(maxPathsPerPosition > 0)
        require(maxPathsPerTier > 0)
        require(maxVisibleCandidates > 0)
        // A reserved count may not exceed maxVisibleCandidates. With the defaults, 4 ≤ 32 passes.
        require(reservedPartialCandidates in 0..maxVisibleCandidates)
        // maxJianpinSyllables is limited to 2..8, so the default of 8 is the largest value
        // allowed.
        require(maxJianpinSyllables in 2..8)
        require(maxTraversalStatesPerStart > 0)
        require(maxEdgesPerStart > 0)
        require(maxQueryChars > 0)
        // Penalties and the bonus may be zero but not negative. NaN fails too, because every
        // comparison with NaN is false.
        require(wordBoundaryPenalty >= 0.0 && fullLexicalWordBonus >= 0.0 && abbreviationPenalty >= 0.0 && partialPenalty >= 0.0)
        require(maxFuzzyEdgesPerPath > 0 && maxFuzzyPathsPerPosition > 0)
        require(maxFuzzyTraversalStatesPerStart > 0 && maxFuzzyEdgesPerStart > 0)
        // Unlike the partial, typo and completion reserves, the fuzzy reserve must be at least 1.
        require(reservedFuzzyCandidates in 1..maxVisibleCandidates)
        // The fuzzy penalty must be strictly positive, and isFinite() rejects infinity.
        require(fuzzyPenalty > 0.0 && fuzzyPenalty.isFinite())
        // maxTypoEditDistance may only be 0 or 1.
        require(maxTypoEditDistance in 0..1)
        require(maxTypoPathsPerPosition > 0 && maxTypoTraversalStatesPerStart > 0)
        require(maxTypoTraversalStatesPerQuery > 0)
        require(maxTypoEdgesPerStart > 0 && reservedTypoCandidates in 0..maxVisibleCandidates)
        require(
            typoPenalty > 0.0 && typoPenalty.isFinite() &&
                adjacentKeyTypoPenalty > 0.0 && adjacentKeyTypoPenalty.isFinite()
        )
        // minCompletionRawChars must be at least 1, and completionPenalty must be positive and
        // finite, like the fuzzy and typo penalties.
        require(maxCompletionsPerNode > 0 && minCompletionRawChars > 0 && completionPenalty > 0.0 && completionPenalty.isFinite())
        require(maxCompletionPathsPerPosition > 0 && maxCompletionEdgesPerStart > 0)
        require(reservedCompletionCandidates in 0..maxVisibleCandidates)
    }
}
