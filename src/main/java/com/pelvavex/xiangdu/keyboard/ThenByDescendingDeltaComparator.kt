package com.pelvavex.xiangdu.keyboard

/**
 * Base decides first; delta only breaks ties that base reports as zero.
 */
class ThenByDescendingDeltaComparator<T>(private val base: Comparator<T>) : Comparator<T> {
    override fun compare(x: T, y: T): Int {
        val c = base.compare(x, y)
        // Operands swapped so a larger delta sorts first.
        return if (c != 0) c else compareValues((y as Suffix).delta, (x as Suffix).delta)
    }
}
