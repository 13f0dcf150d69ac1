package com.pelvavex.xiangdu.keyboard

class SuffixGroupComparator<T> : Comparator<T> {
    override fun compare(x: T, y: T): Int {
        // Ascending by group; arguments that are not Suffix throw ClassCastException.
        return compareValues((x as Suffix).group, (y as Suffix).group)
    }
}
