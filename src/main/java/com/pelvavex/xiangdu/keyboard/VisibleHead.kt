/*
 * Marks one position in a ranked list, paired with a utility value.
 */
package com.pelvavex.xiangdu.keyboard

internal data class VisibleHead(val stream: List<VisibleRank>, val index: Int, val utility: Double) {
        /**
         * Recomputed on every access and throws if index falls outside stream.
         */
        val rank get() = stream[index]
        val candidate get() = rank.candidate
    }
