/*
 * Suspending load and store of a PinyinLearningSnapshot; read may return null.
 */
package com.pelvavex.xiangdu.keyboard

interface PinyinLearningPersistence {
    suspend fun read(): PinyinLearningSnapshot?
    suspend fun write(snapshot: PinyinLearningSnapshot)
}
