package com.pelvavex.xiangdu.keyboard

class SuffixGroupComparatorAlt<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Same order as SuffixGroupComparator: ascending group, equal groups return zero.
        return compareValues((a as Suffix).group, (b as Suffix).group)
    }
}
