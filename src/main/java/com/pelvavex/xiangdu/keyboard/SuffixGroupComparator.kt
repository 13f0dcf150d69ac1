/*
 * Orders suffixes by group only, so equal groups tie and any wrapping comparator decides their
 * order.
 */
package com.pelvavex.xiangdu.keyboard

internal class SuffixGroupComparator : Comparator<Suffix> {
    override fun compare(x: Suffix, y: Suffix): Int {
        // Ascending by group.
        return compareValues(x.group, y.group)
    }
}
