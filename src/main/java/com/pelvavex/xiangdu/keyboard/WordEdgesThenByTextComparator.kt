/*
 * When previous ties, orders decode steps by text in natural String order, which compares
 * character codes rather than locale rules.
 */
package com.pelvavex.xiangdu.keyboard

internal class WordEdgesThenByTextComparator(
    private val previous: Comparator<PinyinDecodeStep>
) : Comparator<PinyinDecodeStep> {
    override fun compare(a: PinyinDecodeStep, b: PinyinDecodeStep): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        return compareValues(a.text, b.text)
    }
}
