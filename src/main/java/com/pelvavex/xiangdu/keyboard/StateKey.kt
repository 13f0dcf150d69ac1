/*
 * Mirrors Pending's node, end and four counts, leaving out its mappings and sequence.
 */
package com.pelvavex.xiangdu.keyboard

internal data class StateKey(
    val node: InMemoryPinyinCandidateEngine.Node,
    val end: Int,
    val abbreviated: Int,
    val partial: Int,
    val fuzzy: Int,
    val typo: Int,
)
