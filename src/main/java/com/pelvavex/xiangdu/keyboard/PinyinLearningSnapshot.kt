/*
 * Immutable learning state: usage, observations and phrases keyed by stableKey, preferred keyed by
 * input string.
 */
package com.pelvavex.xiangdu.keyboard

data class PinyinLearningSnapshot(
    val generation: Long = 0,
    val revision: Long = 0,
    val usage: Map<String, PinyinUsage> = emptyMap(),
    val observations: Map<String, PinyinObservation> = emptyMap(),
    val phrases: Map<String, LearnedPinyinPhrase> = emptyMap(),
    val preferred: Map<String, PinyinLearningKey> = emptyMap()
)
