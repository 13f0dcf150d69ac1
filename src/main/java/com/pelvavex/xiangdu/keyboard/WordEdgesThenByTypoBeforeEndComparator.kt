package com.pelvavex.xiangdu.keyboard

/**
 * raw must be the input the steps were decoded from, since each rawEnd is checked against its
 * length.
 */
internal class WordEdgesThenByTypoBeforeEndComparator(
    private val previous: Comparator<PinyinDecodeStep>,
    private val raw: String
) : Comparator<PinyinDecodeStep> {
    override fun compare(a: PinyinDecodeStep, b: PinyinDecodeStep): Int {
        val c = previous.compare(a, b)
        if (c != 0) return c
        // Steps with typos that stop before the end of the raw input sort last.
        return compareValues(
            a.typoCount > 0 && a.rawEnd != raw.length,
            b.typoCount > 0 && b.rawEnd != raw.length
        )
    }
}
