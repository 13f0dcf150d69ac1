/*
 * Orders Pending items by typoCount ascending, with no tie-break of its own.
 */
package com.pelvavex.xiangdu.keyboard

internal class WordEdgesTypoCountComparator :
        Comparator<Pending> {
    override fun compare(
        a: Pending,
        b: Pending
    ): Int = compareValues(a.typoCount, b.typoCount)
}
