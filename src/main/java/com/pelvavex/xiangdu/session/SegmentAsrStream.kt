/*
 * One streamed speech-recognition segment: audio is pushed through send, then the stream is
 * finished or cancelled, and the final text is exposed through terminal; awaitPreparation returns
 * at once unless overridden.
 */
package com.pelvavex.xiangdu.session

import com.pelvavex.xiangdu.network.AsrSegmentBudget
import kotlinx.coroutines.Deferred

interface SegmentAsrStream {
    val requestId: String
    val terminal: Deferred<String>
    val settlementConfirmed: Boolean
    suspend fun readyBudget(): AsrSegmentBudget
    suspend fun awaitPreparation() = Unit
    suspend fun send(bytes: ByteArray): Boolean
    suspend fun finish(): String
    suspend fun closeAndAwait()
    fun cancel()
}
