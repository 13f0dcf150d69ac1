/*
 * Starts capture and recognition for a newly active session by one of two paths. In dictation mode
 * it builds a segmented dictation over a new recorder backlog, routes that dictation's callbacks
 * back to the coordinator, then starts it and returns. In any other mode it loads vocabulary,
 * opens a streaming ASR client, feeds recorder PCM into it and publishes Listening. After each
 * suspending step it checks that the session is still active and tears down what it opened if not,
 * and errors become a recoverable failure or a cancel.
 */
package com.pelvavex.xiangdu.session

import com.pelvavex.xiangdu.diagnostics.DebugVoiceTrace
import com.pelvavex.xiangdu.diagnostics.VoiceTraceStage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun DictationSessionCoordinator.startSession(
    session: DictationSessionCoordinator.ActiveSession,
    mode: SessionMode,
    interaction: RecordingInteraction,
    pressUptimeMs: Long?
) {
    try {
        if (session.mode == SessionMode.DICTATION) {
            val backlog = recorder.newBacklog()
            val dictation = SegmentedDictation(
                scope = submissionScope,
                backlog = backlog,
                open = { index, onText -> nextSegment(this, session, index, onText) },
                onPartial = { text -> scope.launch { updatePartial(this@startSession, session, text) } },
                onProgress = { progress -> scope.launch { updateProgress(this@startSession, session, progress) } },
                onFinal = FinalReceiptHandler(this, session)::invoke,
                onFailure = { error -> scope.launch { NextFailure(this@startSession, session, error).execute() } }
            )
            segmented = dictation
            // captureOnPress is true only when the session carries a gesture confirmation.
            dictation.start(
                captureOnPress = session.gestureConfirmation != null,
                prepareSession = { awaitSessionStart(session, this) },
                startCapture = { startDictationCapture(session, dictation, pressUptimeMs) }
            )
            // Returning here still runs the finally block, so connectingJob is cleared on this
            // path too.
            return
        }

        val vocabulary = withContext(Dispatchers.IO) { VocabularyLoader(this@startSession).load() }
        val streamClient = gateway.beginStreaming(
            vocabulary = vocabulary,
            traceSessionId = session.id,
            editorGeneration = session.editorGeneration,
            sessionPurpose = "dictation",
            requireSegmentBudget = false,
            onAdmissionFailure = { error -> scope.launch { StreamFailure(this@startSession, session, error).execute() } },
            onPartial = { partial -> scope.launch { StreamPartialUpdate(this@startSession, session, partial, mode, interaction).execute() } }
        )
        // The session may have been replaced while the stream was connecting.
        if (activeSession?.id != session.id) {
            streamClient.cancel()
            return
        }
        stream = streamClient
        // getOrThrow turns a failed recorder start into an exception, which the generic catch then
        // reports as a recoverable failure.
        recorder.start(onPcmChunk = mobileAsrPcmSink(streamClient)).getOrThrow()
        // This second check is needed because the session can be replaced while the recorder
        // starts; if it was, both the recorder and the stream are cancelled.
        if (activeSession?.id != session.id) {
            recorder.cancel()
            streamClient.cancel()
            return
        }
        DebugVoiceTrace.record(
            traceContext,
            VoiceTraceStage.RECORDING_STARTED,
            sessionId = session.id,
            editorGeneration = session.editorGeneration
        )
        _state.value = DictationState.Listening(
            sessionId = session.id,
            mode = mode,
            interaction = interaction,
            startedAtElapsedRealtimeMs = session.startedAtElapsedRealtimeMs
        )
    } catch (_: TimeoutCancellationException) {
        // TimeoutCancellationException is a CancellationException, so this catch must come before
        // the general one, or a timeout would be handled as a cancel.
        fail(session.id, "ASR_STREAM_TIMEOUT", recoverable = true)
    } catch (_: CancellationException) {
        if (activeSession === session) cancel()
    } catch (error: Exception) {
        if (activeSession?.id == session.id) fail(session.id, errorCode(error), recoverable = true)
    } finally {
        // The id check stops this from clearing the connecting job of a newer session.
        if (activeSession?.id == session.id) connectingJob = null
    }
}
