/*
 * Immutable record of a candidate with its group, spelling number and score.
 */
package com.pelvavex.xiangdu.keyboard

internal data class VisibleRank(
                val candidate: PinyinCandidate,
                val group: Int,
                val spelling: Int,
                val score: Double,
        )
