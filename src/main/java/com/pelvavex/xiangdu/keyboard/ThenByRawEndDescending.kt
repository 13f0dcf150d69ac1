package com.pelvavex.xiangdu.keyboard

// Falls back to the larger rawEnd first when the wrapped comparator sees a tie.
internal class ThenByRawEndDescending<T>(
    private val comparator: Comparator<T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) {
            return primary
        }
        // Arguments are swapped so the larger rawEnd sorts first; a tie on non-PinyinDecodeStep
        // elements throws ClassCastException.
        return compareValues((b as PinyinDecodeStep).rawEnd, (a as PinyinDecodeStep).rawEnd)
    }
}
