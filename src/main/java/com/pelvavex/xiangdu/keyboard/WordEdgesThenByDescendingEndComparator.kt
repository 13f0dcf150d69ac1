/*
 * When previous ties, puts the Pending with the larger end first, so for ends 5 and 3, end 5
 * leads.
 */
package com.pelvavex.xiangdu.keyboard

internal class WordEdgesThenByDescendingEndComparator(
    private val previous: Comparator<Pending>
) : Comparator<Pending> {
    override fun compare(
        a: Pending,
        b: Pending
    ): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        return compareValues(b.end, a.end)
    }
}
