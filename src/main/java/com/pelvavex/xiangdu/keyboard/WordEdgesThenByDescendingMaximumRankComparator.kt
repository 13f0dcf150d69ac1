/*
 * When previous ties, puts the Pending whose node has the larger maximumRank first, reading the
 * rank through its node.
 */
package com.pelvavex.xiangdu.keyboard

internal class WordEdgesThenByDescendingMaximumRankComparator(
    private val previous: Comparator<Pending>
) : Comparator<Pending> {
    override fun compare(
        a: Pending,
        b: Pending
    ): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        return compareValues(b.node.maximumRank, a.node.maximumRank)
    }
}
