/*
 * Holds a learned pinyin key with its learned and last-used times and acceptance count.
 */
package com.pelvavex.xiangdu.keyboard

data class LearnedPinyinPhrase(
    val key: PinyinLearningKey,
    val learnedAt: Long,
    val lastUsedAt: Long,
    val acceptCount: Long,
)
