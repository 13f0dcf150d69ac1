/*
 * Immutable counters, zero or false by default, that can be copied with changed fields and
 * compared by value.
 */
package com.pelvavex.xiangdu.keyboard

data class PinyinIncrementalStats(
    val restoredPrefix: Boolean = false,
    val frontierHits: Int = 0,
    val emittedEdgeHits: Int = 0,
    val retainedPrefixes: Int = 0,
    val retainedFrontiers: Int = 0,
    val retainedEdges: Int = 0,
    val lexicalBatchHits: Int = 0,
    val retainedBatches: Int = 0,
)
