/*
 * Immutable record of seven integers, path evidence and a fidelity floor; as a data class,
 * equality compares all nine fields.
 */
package com.pelvavex.xiangdu.keyboard

internal data class Shape(
                val count: Int,
                val joins: Int,
                val abbreviated: Int,
                val partial: Int,
                val fuzzy: Int,
                val typo: Int,
                val completion: Int,
                val evidence: PinyinPathEvidence,
                val fidelityFloor: Int,
        )
