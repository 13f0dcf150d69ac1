/*
 * Puts typo-free steps first, since false sorts before true in compareValues.
 */
package com.pelvavex.xiangdu.keyboard

internal class WordEdgesHasTypoComparator : Comparator<PinyinDecodeStep> {
    override fun compare(a: PinyinDecodeStep, b: PinyinDecodeStep): Int = compareValues(a.typoCount > 0, b.typoCount > 0)
}
