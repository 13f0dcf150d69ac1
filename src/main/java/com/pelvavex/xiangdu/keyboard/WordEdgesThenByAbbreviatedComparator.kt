/*
 * Falls back to abbreviated, in ascending natural order, only when previous reports a tie between
 * two Pending items.
 */
package com.pelvavex.xiangdu.keyboard

internal class WordEdgesThenByAbbreviatedComparator(
    private val previous: Comparator<Pending>
) : Comparator<Pending> {
    override fun compare(
        a: Pending,
        b: Pending
    ): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        return compareValues(a.abbreviated, b.abbreviated)
    }
}
