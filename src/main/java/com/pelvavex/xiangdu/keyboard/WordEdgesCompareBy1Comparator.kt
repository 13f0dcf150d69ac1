package com.pelvavex.xiangdu.keyboard

/**
 * Starts the chain for pending edges: fewer typos sort first.
 */
internal class WordEdgesCompareBy1Comparator :
        Comparator<InMemoryPinyinCandidateEngine.WordEdgesPending> {
    override fun compare(
        a: InMemoryPinyinCandidateEngine.WordEdgesPending,
        b: InMemoryPinyinCandidateEngine.WordEdgesPending
    ): Int = compareValues(a.typoCount, b.typoCount)
}
