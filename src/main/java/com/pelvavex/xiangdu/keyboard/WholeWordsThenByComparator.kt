/*
 * Uses previous first and, only on a tie, orders words by their candidate's text in natural String
 * order, so "a" comes before "b".
 */
package com.pelvavex.xiangdu.keyboard

internal class WholeWordsThenByComparator(private val previous: Comparator<InMemoryPinyinCandidateEngine.Word>) :
        Comparator<InMemoryPinyinCandidateEngine.Word> {
    override fun compare(a: InMemoryPinyinCandidateEngine.Word, b: InMemoryPinyinCandidateEngine.Word): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        return compareValues(a.candidate.text, b.candidate.text)
    }
}
