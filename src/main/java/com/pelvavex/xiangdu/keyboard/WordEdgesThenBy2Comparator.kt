package com.pelvavex.xiangdu.keyboard

internal class WordEdgesThenBy2Comparator(
    private val previous: Comparator<InMemoryPinyinCandidateEngine.WordEdgesPending>
) : Comparator<InMemoryPinyinCandidateEngine.WordEdgesPending> {
    override fun compare(
        a: InMemoryPinyinCandidateEngine.WordEdgesPending,
        b: InMemoryPinyinCandidateEngine.WordEdgesPending
    ): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        // Non-abbreviated edges sort before abbreviated ones, since false compares below true in
        // compareValues.
        return compareValues(a.abbreviated, b.abbreviated)
    }
}
