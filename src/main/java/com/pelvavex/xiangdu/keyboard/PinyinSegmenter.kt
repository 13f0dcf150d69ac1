/*
 * Splits normalized pinyin into whole syllables by memoized recursion over start offsets. Among
 * the possible splits it prefers the fewest syllables, then the longer longest syllable. If the
 * whole input cannot be split, it drops an incomplete trailing syllable prefix and splits what
 * remains.
 */
package com.pelvavex.xiangdu.keyboard

/** 将连续拼音拆分为完整音节；若整体无法拆分，则舍弃末尾不完整的音节前缀后再拆分。 */
class PinyinSegmenter {
    fun segment(raw: String): List<PinyinSegment> {
        val input = PinyinSyllableParser.normalize(raw)
        if (input.isEmpty() || !PinyinSyllableParser.isLegalInput(input)) return emptyList()
        segmentComplete(input)?.let { return it }
        // Heads are tried longest first, so the shortest incomplete tail that leaves a splittable
        // head is the one dropped.
        for (prefix in input.length - 1 downTo 1) {
            if (PinyinSyllableParser.isIncompleteSyllablePrefix(input.substring(prefix))) {
                segmentComplete(input.substring(0, prefix))?.let { return it }
            }
        }
        return emptyList()
    }

    /**
     * A fresh memo is made on each call, because its keys are offsets into this one string.
     */
    private fun segmentComplete(input: String) = solve(input, linkedMapOf(), 0)

    private fun solve(
        input: String,
        memo: MutableMap<Int, List<PinyinSegment>?>,
        start: Int
    ): List<PinyinSegment>? {
        if (start == input.length) return emptyList()
        // containsKey is needed because null is cached for offsets that cannot be split.
        if (memo.containsKey(start)) return memo[start]
        val result = PinyinSyllableParser.syllablesStartingAt(input, start).asSequence()
            .mapNotNull { syllable ->
                val tail = solve(input, memo, start + syllable.length) ?: return@mapNotNull null
                listOf(PinyinSegment(syllable, start, start + syllable.length)) + tail
            }
            .minWithOrNull(SEGMENT_COMPARATOR)
        memo[start] = result
        return result
    }

    /**
     * With sizes 2 and 3, the comparator gives 2 - 3 < 0, so the two-syllable split wins. At equal
     * size, longest syllables of 4 and 3 give 3 - 4 < 0, so the split with the 4 wins.
     */
    private companion object {
        /** 音节数少者优先；音节数相同时，最长音节更长者优先。 */
        val SEGMENT_COMPARATOR = Comparator<List<PinyinSegment>> { a, b ->
            if (a.size != b.size) a.size - b.size else b.maxOfOrNull { it.syllable.length }.orZero() -
                a.maxOfOrNull { it.syllable.length }.orZero()
        }
        private fun Int?.orZero() = this ?: 0
    }
}
