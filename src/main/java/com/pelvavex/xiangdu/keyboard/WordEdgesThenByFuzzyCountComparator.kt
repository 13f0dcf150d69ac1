/*
 * When previous ties, orders Pending items by fuzzyCount ascending, so the lower fuzzyCount comes
 * first.
 */
package com.pelvavex.xiangdu.keyboard

internal class WordEdgesThenByFuzzyCountComparator(
    private val previous: Comparator<Pending>
) : Comparator<Pending> {
    override fun compare(
        a: Pending,
        b: Pending
    ): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        return compareValues(a.fuzzyCount, b.fuzzyCount)
    }
}
