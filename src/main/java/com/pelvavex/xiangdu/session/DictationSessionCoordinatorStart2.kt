package com.pelvavex.xiangdu.session

import com.pelvavex.xiangdu.diagnostics.DebugVoiceTrace
import com.pelvavex.xiangdu.diagnostics.VoiceTraceStage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dictation mode hands capture to SegmentedDictation and returns; other modes stream PCM to the
 * gateway and publish Listening.
 */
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
                nextSegment = { sequential, wavBytes -> nextSegment(session, sequential, wavBytes) },
                nextText = { text -> scope.launch { nextText(session, text) } },
                nextProgress = { progress -> scope.launch { nextProgress(session, progress) } },
                nextFailure = { sequential, error, final -> nextFailure(session, sequential, error, final) },
                nextError = { error -> scope.launch { nextError(session, error) } }
            )
            segmented = dictation
            dictation.start(
                gestureAction = session.gestureConfirmation != null,
                confirmGesture = { gestureConfirmation(session) },
                startCapture = { startDictationCapture(session, dictation, pressUptimeMs) }
            )
            return
        }

        // Reads the vocabulary on the IO dispatcher before the stream is opened.
        val vocabulary = withContext(Dispatchers.IO) { vocabulary() }
        val streamClient = gateway.beginStreaming(
            vocabulary = vocabulary,
            traceId = session.id,
            editorGeneration = session.editorGeneration,
            onFailure = { error -> scope.launch { nextStreamError(session, error) } },
            onFrame = { events -> scope.launch { nextStreamText(session, mode, interaction, events) } }
        )
        // The session may have been replaced while the stream was connecting.
        if (activeSession?.id != session.id) {
            streamClient.cancel()
            return
        }
        stream = streamClient
        // getOrThrow turns a failed recorder start into an exception, which the generic catch
        // below reports as a failure.
        recorder.start(onPcm16k = streamClient::sendPcm).getOrThrow()
        // Starting the recorder can also race with a session change, so both the recorder and the
        // stream are torn down.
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
            traceId = session.id,
            mode = mode,
            interaction = interaction,
            startedAtElapsedRealtimeMs = session.startedAtElapsedRealtimeMs
        )
    } catch (_: TimeoutCancellationException) {
        // TimeoutCancellationException is a CancellationException, so this catch must stay above
        // the general cancellation catch.
        fail(session.id, "ASR_STREAM_TIMEOUT", clearClipboard = true)
    } catch (_: CancellationException) {
        if (activeSession === session) cancel()
    } catch (error: Exception) {
        if (activeSession?.id == session.id) fail(session.id, errorCode(error), clearClipboard = true)
    } finally {
        // Clear the job only for the current session, so a newer session's connecting job is left
        // alone.
        if (activeSession?.id == session.id) connectingJob = null
    }
}
