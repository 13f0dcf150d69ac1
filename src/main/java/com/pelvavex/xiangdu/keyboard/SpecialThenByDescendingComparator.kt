/*
 * Uses previous first, then breaks ties by the engine's score, putting the higher-scoring path
 * first.
 */
package com.pelvavex.xiangdu.keyboard

internal class SpecialThenByDescendingComparator(
    private val previous: Comparator<InMemoryPinyinCandidateEngine.Path>,
    private val engine: InMemoryPinyinCandidateEngine
) : Comparator<InMemoryPinyinCandidateEngine.Path> {
    override fun compare(a: InMemoryPinyinCandidateEngine.Path, b: InMemoryPinyinCandidateEngine.Path): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        // The arguments are swapped, b before a, so the order is descending.
        return compareValues(engine.score(b), engine.score(a))
    }
}
