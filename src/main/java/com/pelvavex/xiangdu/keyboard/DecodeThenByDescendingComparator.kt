package com.pelvavex.xiangdu.keyboard

internal class DecodeThenByDescendingComparator(
    private val previous: Comparator<InMemoryPinyinCandidateEngine.DecodeSuffix>
) : Comparator<InMemoryPinyinCandidateEngine.DecodeSuffix> {
    override fun compare(a: InMemoryPinyinCandidateEngine.DecodeSuffix, b: InMemoryPinyinCandidateEngine.DecodeSuffix): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        // Ties left by previous are broken by larger delta first; swapped arguments reverse the
        // order.
        return compareValues(b.delta, a.delta)
    }
}
