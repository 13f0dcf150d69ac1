/*
 * Holds one engine Node, an end position, syllable mappings and fuzzy and typo counts, tagged with
 * a sequence number.
 */
package com.pelvavex.xiangdu.keyboard

/**
 * Data-class equality includes sequence, so otherwise identical entries still differ.
 */
internal data class Pending(
    val node: InMemoryPinyinCandidateEngine.Node,
    val end: Int,
    val mappings: List<PinyinSyllableMapping>,
    val fuzzyCount: Int,
    val typoCount: Int,
    val sequence: Long,
) {
    // Derived counts; not part of equals/hashCode/toString.
    val abbreviated: Int = mappings.count { it.type == PinyinEdgeType.JIANPIN }
    val partial: Int = mappings.count { it.type == PinyinEdgeType.PARTIAL }
}
