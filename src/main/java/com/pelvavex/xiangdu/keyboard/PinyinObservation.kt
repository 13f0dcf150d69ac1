/*
 * Pairs one learning key with the stamps recorded for it.
 */
package com.pelvavex.xiangdu.keyboard

data class PinyinObservation(
    val key: PinyinLearningKey,
    val stamps: List<PinyinObservationStamp>,
)
