/*
 * When previous reports a tie, orders decode steps by abbreviatedSyllables in ascending order, so
 * the lower value sorts first.
 */
package com.pelvavex.xiangdu.keyboard

internal class WordEdgesThenByAbbreviatedSyllablesComparator(
    private val previous: Comparator<PinyinDecodeStep>
) : Comparator<PinyinDecodeStep> {
    override fun compare(a: PinyinDecodeStep, b: PinyinDecodeStep): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        return compareValues(a.abbreviatedSyllables, b.abbreviatedSyllables)
    }
}
