package com.pelvavex.xiangdu.keyboard

// Falls back to the larger rawEnd first when the wrapped comparator sees a tie.
internal class ThenByRawEndDescending(
    private val comparator: Comparator<PinyinDecodeStep>,
) : Comparator<PinyinDecodeStep> {
    override fun compare(a: PinyinDecodeStep, b: PinyinDecodeStep): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) {
            return primary
        }
        // Arguments are swapped so the larger rawEnd sorts first.
        return compareValues(b.rawEnd, a.rawEnd)
    }
}
