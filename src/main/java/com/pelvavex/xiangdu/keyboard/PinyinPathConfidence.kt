/*
 * Ranks a decoding path from its counters into a confidence group from 0 to 4. The derived
 * booleans are computed first, then the `when` cases are tested in order and the first match wins,
 * with 3 as the fallback. A path that fits an early case never reaches a later one.
 */
package com.pelvavex.xiangdu.keyboard

internal fun classify(
    components: Int,
    wordComponents: Int,
    fullComponents: Int,
    reliableComponents: Int,
    abbreviated: Int,
    partial: Int,
    fuzzy: Int,
    typo: Int,
    completion: Int,
    uncertain: Int,
    protectedWhole: Boolean,
    splitSyllableJoins: Int,
    fullSyllables: Int,
    contiguous: Boolean,
    correctionFragments: Int,
    fragmentComponents: Int,
    competitiveComponents: Int,
    minimumFullSyllables: Int,
): Int {
    val exact = typo == 0 && fuzzy == 0
    val fullPath = fullComponents == components && completion == 0
    // Allows at most one typo, and a typo only when there are no fuzzy matches.
    val reliablePronunciation = contiguous &&
        uncertain == 0 &&
        reliableComponents == components &&
        typo <= 1 &&
        (typo == 0 || fuzzy == 0)
    // Example: with 3 components, a path needs 2 word components (3 - 2 <= 1) to qualify, while 1
    // word component is not enough.
    val simpleMultisyllable = components > 1 &&
        splitSyllableJoins == 0 &&
        (
            components == 2 ||
                (wordComponents > 0 && components - wordComponents <= 1)
            )
    val singleExactWord = components == 1 &&
        wordComponents == 1 &&
        abbreviated == 0 &&
        partial == 0
    // With `minimumFullSyllables` at `Int.MAX_VALUE`, the default in `confidenceGroup`, no real
    // count can equal it, so this stays false.
    val fullSpelling = fullPath && fullSyllables == minimumFullSyllables
    val fullWordPath = fullSpelling && wordComponents == components
    val abbreviatedSimpleWords = simpleMultisyllable &&
        wordComponents > 0 &&
        abbreviated > 0 &&
        partial <= 1 &&
        completion == 0 &&
        correctionFragments == 0 &&
        fragmentComponents == 0
    val completeSimpleWords = simpleMultisyllable &&
        wordComponents == components &&
        abbreviated == 0 &&
        partial <= 1 &&
        completion == 0
    val perfectedFullPath = fullPath &&
        simpleMultisyllable &&
        correctionFragments == 0 &&
        (
            exact && fullSpelling ||
                !exact && wordComponents > 0
            )
    return when {
        components == 1 &&
            exact &&
            uncertain == 0 &&
            abbreviated == 0 &&
            partial == 0 &&
            completion == 0 &&
            protectedWhole -> 0
        reliablePronunciation &&
            exact &&
            competitiveComponents == components &&
            (components == 1 || fullWordPath) -> 1
        reliablePronunciation &&
            components > 1 &&
            !exact &&
            fullPath &&
            wordComponents == components -> 1
        reliablePronunciation &&
            (
                singleExactWord ||
                    perfectedFullPath ||
                    abbreviatedSimpleWords ||
                    completeSimpleWords ||
                    (components == 1 && exact)
                ) -> 2
        // Example: 2 components with one typo that miss the earlier cases give 4. A single
        // component with a typo falls through to 3.
        fuzzy + typo > 0 && components > 1 -> 4
        else -> 3
    }
}
