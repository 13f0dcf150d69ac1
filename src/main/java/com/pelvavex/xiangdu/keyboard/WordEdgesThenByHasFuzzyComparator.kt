/*
 * When previous ties, puts steps whose fuzzyCount is not above zero first, because only whether it
 * exceeds zero matters, not the count.
 */
package com.pelvavex.xiangdu.keyboard

internal class WordEdgesThenByHasFuzzyComparator(
    private val previous: Comparator<PinyinDecodeStep>
) : Comparator<PinyinDecodeStep> {
    override fun compare(a: PinyinDecodeStep, b: PinyinDecodeStep): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        return compareValues(a.fuzzyCount > 0, b.fuzzyCount > 0)
    }
}
