/*
 * Wraps a MobileAsrStream as a SegmentAsrStream, passing every member straight through except
 * send. send throttles audio by polling every 10 ms while more than 256,000 bytes are queued, then
 * hands the bytes to sendPcmChecked.
 */
package com.pelvavex.xiangdu.network

import com.pelvavex.xiangdu.session.SegmentAsrStream
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeout

class MobileSegmentStream internal constructor(private val stream: MobileAsrStream) : SegmentAsrStream {
    override val requestId: String get() = stream.requestId
    override val terminal: Deferred<String> get() = stream.terminal
    override val settlementConfirmed: Boolean get() = stream.settlementConfirmed
    override suspend fun readyBudget(): AsrSegmentBudget = stream.readySegmentBudget()

    /**
     * The poll and the send share one 10-second limit, so withTimeout throws if the queue stays
     * above the threshold; a completed terminal ends the wait early instead.
     */
    override suspend fun send(bytes: ByteArray): Boolean = withTimeout(10_000) {
        // Wait for the outgoing queue to drain before sending more audio
        while (stream.queuedBytes() > 256_000L && !stream.terminal.isCompleted) {
            currentCoroutineContext().ensureActive()
            delay(10)
        }
        stream.sendPcmChecked(bytes)
    }

    override suspend fun finish(): String = stream.finishAndAwait()

    override suspend fun closeAndAwait() {
        stream.closeAndAwait()
    }

    override fun cancel() {
        stream.cancel()
    }

    override suspend fun awaitPreparation() {
        stream.awaitPreparation()
    }
}
