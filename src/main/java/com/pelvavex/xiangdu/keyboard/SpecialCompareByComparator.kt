/*
 * Orders engine paths by confidenceGroup in ascending order, lowest group first, with no further
 * tie-break.
 */
package com.pelvavex.xiangdu.keyboard

internal class SpecialCompareByComparator : Comparator<InMemoryPinyinCandidateEngine.Path> {
    override fun compare(a: InMemoryPinyinCandidateEngine.Path, b: InMemoryPinyinCandidateEngine.Path): Int = compareValues(a.confidenceGroup, b.confidenceGroup)
}
