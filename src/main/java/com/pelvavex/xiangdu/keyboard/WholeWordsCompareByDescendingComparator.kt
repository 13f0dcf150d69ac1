/*
 * Orders words by effectiveRank with the highest first, since b is compared against a.
 */
package com.pelvavex.xiangdu.keyboard

internal class WholeWordsCompareByDescendingComparator : Comparator<InMemoryPinyinCandidateEngine.Word> {
    override fun compare(a: InMemoryPinyinCandidateEngine.Word, b: InMemoryPinyinCandidateEngine.Word): Int =
        compareValues(b.effectiveRank, a.effectiveRank)
}
