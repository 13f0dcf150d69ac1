/*
 * When previous ties, orders decode steps by partialSyllables in ascending order, so the lower
 * value sorts first.
 */
package com.pelvavex.xiangdu.keyboard

internal class WordEdgesThenByPartialSyllablesComparator(
    private val previous: Comparator<PinyinDecodeStep>
) : Comparator<PinyinDecodeStep> {
    override fun compare(a: PinyinDecodeStep, b: PinyinDecodeStep): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        return compareValues(a.partialSyllables, b.partialSyllables)
    }
}
