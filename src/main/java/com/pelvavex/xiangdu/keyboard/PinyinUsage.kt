/*
 * Holds how often and when a learned pinyin key was accepted.
 */
package com.pelvavex.xiangdu.keyboard

data class PinyinUsage(
    val key: PinyinLearningKey,
    val acceptCount: Long,
    val lastUsedAt: Long,
)
