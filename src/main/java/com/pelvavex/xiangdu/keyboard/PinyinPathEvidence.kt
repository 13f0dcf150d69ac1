/*
 * Builds up counters for a decoding path one edge at a time and turns them into a confidence group
 * through `classify`. Instances are immutable, so `append` returns a new value computed from the
 * old counters and the new `PinyinDecodeStep`. `confidenceGroup` ranks the path as it stands.
 * `confidenceGroupAfter` ranks it as if one more edge had been appended, without building that
 * value. `forSuffixScoring` clears `lastSyllable` when it cannot join a following syllable, so
 * later join counting skips it.
 */
package com.pelvavex.xiangdu.keyboard

import kotlin.math.ln

/**
 * The defaults describe an empty path. Because `rawEnd` starts at 0, the first edge must start at
 * raw offset 0, or `contiguous` turns false and stays false.
 */
data class PinyinPathEvidence(
    val components: Int = 0,
    val wordComponents: Int = 0,
    val fullComponents: Int = 0,
    val reliableComponents: Int = 0,
    val abbreviated: Int = 0,
    val partial: Int = 0,
    val fuzzy: Int = 0,
    val typo: Int = 0,
    val completion: Int = 0,
    val uncertain: Int = 0,
    val protectedWhole: Boolean = false,
    val lastSyllable: String = "",
    val splitSyllableJoins: Int = 0,
    val fullSyllables: Int = 0,
    val rawEnd: Int = 0,
    val contiguous: Boolean = true,
    val correctionFragments: Int = 0,
    val fragmentComponents: Int = 0,
    val competitiveComponents: Int = 0,
) {
    /**
     * Returns `this` unchanged when there is no last syllable or the parser says it can join the
     * next one. Otherwise it blanks `lastSyllable`, so the next `append` counts no split join.
     */
    fun forSuffixScoring(): PinyinPathEvidence = when {
        lastSyllable.isEmpty() ||
            PinyinSyllableParser.canJoinFollowingSyllable(lastSyllable) -> this
        else -> copy(lastSyllable = "")
    }

    /**
     * Every argument reads this instance's old values, so `lastSyllable` and `rawEnd` refer to the
     * previous edge. A split join is counted when the parser accepts the old last syllable plus
     * the edge's first syllable as one legal syllable. `protectedWhole` can be true only for the
     * first edge; any later `append` sets it false. An edge counts as competitive when its
     * `lexicalScore` is at least ln(65), about 4.174.
     */
    fun append(edge: PinyinDecodeStep): PinyinPathEvidence =
        PinyinPathEvidence(
            components = components + 1,
            wordComponents = wordComponents + if (edge.hanCharacters >= 2) 1 else 0,
            fullComponents = fullComponents +
                if (edge.completeLexicalConsumption) 1 else 0,
            reliableComponents = reliableComponents +
                if (edge.deterministicPronunciation) 1 else 0,
            abbreviated = abbreviated + edge.abbreviatedSyllables,
            partial = partial + edge.partialSyllables,
            fuzzy = fuzzy + edge.fuzzyCount,
            typo = typo + edge.typoCount,
            completion = completion + if (edge.completion != null) 1 else 0,
            uncertain = uncertain + if (edge.uncertainReading) 1 else 0,
            protectedWhole = components == 0 && edge.strongExactLexical,
            lastSyllable = edge.syllables.lastOrNull()?.syllable.orEmpty(),
            splitSyllableJoins = splitSyllableJoins +
                if (
                    lastSyllable.isNotEmpty() &&
                    edge.syllables.isNotEmpty() &&
                    PinyinSyllableParser.isLegalSyllable(
                        lastSyllable + edge.syllables.first().syllable,
                    )
                ) 1 else 0,
            fullSyllables = fullSyllables + edge.fullSyllables,
            rawEnd = edge.rawEnd,
            contiguous = contiguous &&
                edge.rawStart == rawEnd &&
                edge.rawEnd > edge.rawStart,
            correctionFragments = correctionFragments +
                if (edge.typoCount + edge.fuzzyCount > 0 &&
                    edge.abbreviatedSyllables > 0
                ) 1 else 0,
            fragmentComponents = fragmentComponents +
                if (
                    edge.hanCharacters == 1 &&
                    edge.abbreviatedSyllables + edge.partialSyllables > 0
                ) 1 else 0,
            competitiveComponents = competitiveComponents +
                if (edge.lexicalScore >= ln(65.0)) 1 else 0,
        )

    /**
     * With the default `Int.MAX_VALUE`, `fullSpelling` is false. That leaves the `fullWordPath`
     * route to group 1 unreachable, and lets `perfectedFullPath` hold only for inexact paths.
     */
    fun confidenceGroup(minimumFullSyllables: Int = Int.MAX_VALUE): Int = classify(
        components = components,
        wordComponents = wordComponents,
        fullComponents = fullComponents,
        reliableComponents = reliableComponents,
        abbreviated = abbreviated,
        partial = partial,
        fuzzy = fuzzy,
        typo = typo,
        completion = completion,
        uncertain = uncertain,
        protectedWhole = protectedWhole,
        splitSyllableJoins = splitSyllableJoins,
        fullSyllables = fullSyllables,
        contiguous = contiguous,
        correctionFragments = correctionFragments,
        fragmentComponents = fragmentComponents,
        competitiveComponents = competitiveComponents,
        minimumFullSyllables = minimumFullSyllables,
    )

    /**
     * Gives the same group as `append(edge).confidenceGroup(minimumFullSyllables)`. It repeats
     * `append`'s arithmetic for every counter `classify` reads, so a change to one must be
     * mirrored in the other. `lastSyllable` and `rawEnd` are not passed on because `classify`
     * takes neither.
     */
    fun confidenceGroupAfter(
        edge: PinyinDecodeStep,
        minimumFullSyllables: Int,
    ): Int = classify(
        components = components + 1,
        wordComponents = wordComponents + if (edge.hanCharacters >= 2) 1 else 0,
        fullComponents = fullComponents +
            if (edge.completeLexicalConsumption) 1 else 0,
        reliableComponents = reliableComponents +
            if (edge.deterministicPronunciation) 1 else 0,
        abbreviated = abbreviated + edge.abbreviatedSyllables,
        partial = partial + edge.partialSyllables,
        fuzzy = fuzzy + edge.fuzzyCount,
        typo = typo + edge.typoCount,
        completion = completion + if (edge.completion != null) 1 else 0,
        uncertain = uncertain + if (edge.uncertainReading) 1 else 0,
        protectedWhole = components == 0 && edge.strongExactLexical,
        splitSyllableJoins = splitSyllableJoins +
            if (
                lastSyllable.isNotEmpty() &&
                edge.syllables.isNotEmpty() &&
                PinyinSyllableParser.isLegalSyllable(
                    lastSyllable + edge.syllables.first().syllable,
                )
            ) 1 else 0,
        fullSyllables = fullSyllables + edge.fullSyllables,
        contiguous = contiguous &&
            edge.rawStart == rawEnd &&
            edge.rawEnd > edge.rawStart,
        correctionFragments = correctionFragments +
            if (edge.typoCount + edge.fuzzyCount > 0 &&
                edge.abbreviatedSyllables > 0
            ) 1 else 0,
        fragmentComponents = fragmentComponents +
            if (
                edge.hanCharacters == 1 &&
                edge.abbreviatedSyllables + edge.partialSyllables > 0
            ) 1 else 0,
        competitiveComponents = competitiveComponents +
            if (edge.lexicalScore >= ln(65.0)) 1 else 0,
        minimumFullSyllables = minimumFullSyllables,
    )
}
