/*
 * When previous ties, orders Pending items by sequence in ascending order, so the smaller sequence
 * value comes first.
 */
package com.pelvavex.xiangdu.keyboard

internal class WordEdgesThenBySequenceComparator(
    private val previous: Comparator<Pending>
) : Comparator<Pending> {
    override fun compare(
        a: Pending,
        b: Pending
    ): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        return compareValues(a.sequence, b.sequence)
    }
}
