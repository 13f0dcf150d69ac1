/*
 * When previous ties, puts the step with the larger lexicalScore first, because b and a are
 * swapped in compareValues.
 */
package com.pelvavex.xiangdu.keyboard

internal class WordEdgesThenByDescendingLexicalScoreComparator(
    private val previous: Comparator<PinyinDecodeStep>
) : Comparator<PinyinDecodeStep> {
    override fun compare(a: PinyinDecodeStep, b: PinyinDecodeStep): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        return compareValues(b.lexicalScore, a.lexicalScore)
    }
}
