package com.pelvavex.xiangdu.keyboard

internal class ThenByEdgeTextComparator(private val base: Comparator<Suffix>) : Comparator<Suffix> {
    override fun compare(x: Suffix, y: Suffix): Int {
        val c = base.compare(x, y)
        // Edge text is consulted only when base ties.
        return if (c != 0) c else compareValues(x.edge.text, y.edge.text)
    }
}
