/*
 * When previous ties, puts steps with a null completion before those with one, since false sorts
 * before true.
 */
package com.pelvavex.xiangdu.keyboard

internal class WordEdgesThenByHasCompletionComparator(
    private val previous: Comparator<PinyinDecodeStep>
) : Comparator<PinyinDecodeStep> {
    override fun compare(a: PinyinDecodeStep, b: PinyinDecodeStep): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        return compareValues(a.completion != null, b.completion != null)
    }
}
