package com.pelvavex.xiangdu.keyboard

/**
 * Base decides first; delta only breaks ties that base reports as zero.
 */
internal class ThenByDescendingDeltaComparator(private val base: Comparator<Suffix>) : Comparator<Suffix> {
    override fun compare(x: Suffix, y: Suffix): Int {
        val c = base.compare(x, y)
        // Operands swapped so a larger delta sorts first.
        return if (c != 0) c else compareValues(y.delta, x.delta)
    }
}
