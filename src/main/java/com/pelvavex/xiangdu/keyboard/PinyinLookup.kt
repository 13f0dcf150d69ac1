/*
 * Bundles one pinyin lookup result: the raw and normalized input, several candidate lists and
 * status flags. visibleCandidates picks one list, and browsableCandidates extends it with
 * whole-word and single-character extras once per instance.
 */
package com.pelvavex.xiangdu.keyboard

data class PinyinLookup(
    val input: String,
    val normalizedInput: String,
    val exactCandidates: List<PinyinCandidate> = emptyList(),
    val segments: List<PinyinSegment> = emptyList(),
    val segmentedCandidates: List<PinyinCandidate> = emptyList(),
    val decodedCandidates: List<PinyinCandidate> = emptyList(),
    val invalidInput: Boolean = false,
    val loading: Boolean = false,
    val stats: PinyinDecodeStats = PinyinDecodeStats(),
    val pending: Boolean = false,
    val singleCharacterCandidates: List<PinyinCandidate> = emptyList(),
    val wholeWordCandidates: List<PinyinCandidate> = emptyList(),
    val nineKeySpellings: List<NineKeySpelling> = emptyList(),
    val nineKeySpelling: NineKeySpelling? = null,
    val nineKeyBoundaryBlocked: Boolean = false,
    val nineKeyCommitRejected: Boolean = false,
    val nineKeyUnavailable: Boolean = false,
) {
    /**
     * Takes the first non-empty list in the order decoded, exact, segmented; if all three are
     * empty the result is empty.
     */
    val visibleCandidates: List<PinyinCandidate>
        get() = decodedCandidates.ifEmpty { exactCandidates.ifEmpty { segmentedCandidates } }

    val hasChineseCandidate: Boolean
        get() = visibleCandidates.isNotEmpty()

    /**
     * The lazy value is unsynchronized, so it is built on first read and assumes single-thread
     * access.
     */
    val browsableCandidates: List<PinyinCandidate> by lazy(
        LazyThreadSafetyMode.NONE,
    ) {
        // Visible candidates first, then whole-word and single-character
        // candidates whose (text, consumedRawEnd) pair is not already present.
        if (singleCharacterCandidates.isEmpty() && wholeWordCandidates.isEmpty()) {
            visibleCandidates
        } else {
            val visible = visibleCandidates
            val retainedKeys = visible.mapTo(HashSet()) { it.text to it.consumedRawEnd }
            visible + (wholeWordCandidates + singleCharacterCandidates).filter {
                // add returns false for a pair already seen, so duplicates drop out, even among
                // the extras; a whole-word entry beats a single-character one with the same pair.
                retainedKeys.add(it.text to it.consumedRawEnd)
            }
        }
    }
}
