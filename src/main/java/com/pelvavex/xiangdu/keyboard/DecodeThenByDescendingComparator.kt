/*
 * Orders Suffix values by previous, then breaks ties by putting the larger delta first.
 */
package com.pelvavex.xiangdu.keyboard

internal class DecodeThenByDescendingComparator(
    private val previous: Comparator<Suffix>
) : Comparator<Suffix> {
    override fun compare(a: Suffix, b: Suffix): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        return compareValues(b.delta, a.delta)
    }
}
