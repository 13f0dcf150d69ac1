/*
 * Holds a decode step with its group and delta; fidelity penalty and floor default to zero.
 */
package com.pelvavex.xiangdu.keyboard

internal data class Suffix(
                val edge: PinyinDecodeStep,
                val group: Int,
                val delta: Double,
                val fidelityPenalty: Double = 0.0,
                val fidelityFloor: Int = 0,
        )
