/*
 * Uses previous first and, only when it reports a tie, orders paths by text in natural String
 * order, ascending.
 */
package com.pelvavex.xiangdu.keyboard

internal class SpecialThenByComparator(
    private val previous: Comparator<InMemoryPinyinCandidateEngine.Path>
) : Comparator<InMemoryPinyinCandidateEngine.Path> {
    override fun compare(a: InMemoryPinyinCandidateEngine.Path, b: InMemoryPinyinCandidateEngine.Path): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        return compareValues(a.text, b.text)
    }
}
