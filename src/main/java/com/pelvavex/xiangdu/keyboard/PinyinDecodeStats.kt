package com.pelvavex.xiangdu.keyboard

/**
 * Every counter defaults to zero, so a default instance reports no explored paths.
 */
data class PinyinDecodeStats(
    val exactTraversalStates: Int = 0,
    val fuzzyTraversalStates: Int = 0,
    val typoTraversalStates: Int = 0,
    val pathExtensions: Int = 0,
    val completionEdges: Int = 0,
    val budgetExhausted: Boolean = false,
    val edgeScoreEvaluations: Int = 0
) {
    /** Total traversal, path extension and edge scoring work; completion edges are not counted. */
    val exploredPaths: Int
        get() = exactTraversalStates + fuzzyTraversalStates + typoTraversalStates +
            pathExtensions + edgeScoreEvaluations
}
