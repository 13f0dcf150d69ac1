/*
 * When previous ties, orders decode steps by their exact fuzzyCount ascending, unlike the
 * has-fuzzy check, which only tests above zero.
 */
package com.pelvavex.xiangdu.keyboard

internal class WordEdgesThenByStepFuzzyCountComparator(
    private val previous: Comparator<PinyinDecodeStep>
) : Comparator<PinyinDecodeStep> {
    override fun compare(a: PinyinDecodeStep, b: PinyinDecodeStep): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        return compareValues(a.fuzzyCount, b.fuzzyCount)
    }
}
