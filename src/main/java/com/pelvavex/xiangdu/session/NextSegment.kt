/*
 * Starts a managed ASR segment through the gateway and forwards partial text to onText. When the
 * request starts, the callback runs on the main dispatcher, rejects a superseded session, records
 * an empty pending receipt and preserves confirmed text.
 */
package com.pelvavex.xiangdu.session

import com.pelvavex.xiangdu.network.AsrFinalReceipt
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun nextSegment(
    coordinator: DictationSessionCoordinator,
    session: DictationSessionCoordinator.ActiveSession,
    index: Int,
    onText: (String) -> Unit
): SegmentAsrStream =
    coordinator.gateway.beginManagedSegment(
        vocabulary = session.vocabulary,
        traceSessionId = session.id,
        editorGeneration = session.editorGeneration,
        onRequestStarted = { requestId ->
            withContext(Dispatchers.Main.immediate) {
                // Throwing cancellation here stops a stale session from overwriting the receipt or
                // the confirmed text.
                if (coordinator.activeSession?.id != session.id)
                    throw CancellationException("voice session invalidated")
                // The sample range reaches back 8,000 samples for segments after the first,
                // floored at zero: with 5,000 submitted, index 1 gives 0 to 5,000, and index 0
                // gives 5,000 to 5,000.
                session.pendingReceipt = AsrFinalReceipt(
                    "",
                    requestId,
                    false,
                    index,
                    (session.progress.submittedSamples - if (index > 0) 8_000 else 0)
                        .coerceAtLeast(0L),
                    session.progress.submittedSamples,
                    false
                )
                coordinator.preserveConfirmedText(
                    session,
                    "DICTATION_INCOMPLETE"
                )
            }
        },
        onPartial = onText
    )
