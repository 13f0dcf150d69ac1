/*
 * Chains after previous and, only on a tie, orders decode steps by their edgeType, mapped to a
 * fixed rank of 0, 1 or 2.
 */
package com.pelvavex.xiangdu.keyboard

internal class WordEdgesThenByEdgeTypeComparator(
    private val previous: Comparator<PinyinDecodeStep>
) : Comparator<PinyinDecodeStep> {
    override fun compare(a: PinyinDecodeStep, b: PinyinDecodeStep): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        // Full syllables first, then partial ones, then abbreviations.
        return compareValues(
            when (a.edgeType) { PinyinEdgeType.FULL -> 0; PinyinEdgeType.PARTIAL -> 1; PinyinEdgeType.JIANPIN -> 2 },
            when (b.edgeType) { PinyinEdgeType.FULL -> 0; PinyinEdgeType.PARTIAL -> 1; PinyinEdgeType.JIANPIN -> 2 }
        )
    }
}
