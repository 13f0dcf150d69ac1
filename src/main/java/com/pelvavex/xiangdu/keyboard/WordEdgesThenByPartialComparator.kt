/*
 * When previous ties, orders Pending items by partial in ascending natural order, with no further
 * tie-break after it.
 */
package com.pelvavex.xiangdu.keyboard

internal class WordEdgesThenByPartialComparator(
    private val previous: Comparator<Pending>
) : Comparator<Pending> {
    override fun compare(
        a: Pending,
        b: Pending
    ): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        return compareValues(a.partial, b.partial)
    }
}
