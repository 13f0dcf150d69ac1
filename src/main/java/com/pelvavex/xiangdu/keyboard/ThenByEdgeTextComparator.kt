package com.pelvavex.xiangdu.keyboard

class ThenByEdgeTextComparator<T>(private val base: Comparator<T>) : Comparator<T> {
    override fun compare(x: T, y: T): Int {
        val c = base.compare(x, y)
        // Edge text is consulted only when base ties; both arguments must be Suffix.
        return if (c != 0) c else compareValues((x as Suffix).edge.text, (y as Suffix).edge.text)
    }
}
