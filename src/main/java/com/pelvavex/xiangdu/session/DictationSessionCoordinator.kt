/*
 * Runs one voice session at a time, from consent and busy checks through audio capture, speech
 * recognition, text delivery and teardown. start records an ActiveSession, sink and gate, then
 * launches connection work through launchOperation. Dictation capture feeds PCM chunks into a
 * SegmentedDictation. stop hands the live stream to finalizingStream and launches a processing job
 * that sends either the assembled transcript or the recorded WAV file to the gateway, delivers the
 * text to the sink and may save history. cancel and fail share the teardown of jobs, streams,
 * recorder and gate, can save confirmed dictation text for recovery, and publish the final state.
 */
package com.pelvavex.xiangdu.session

import android.content.Context
import android.os.SystemClock
import com.pelvavex.xiangdu.audio.PcmWavRecorder
import com.pelvavex.xiangdu.data.LocalContentRepository
import com.pelvavex.xiangdu.diagnostics.DebugVoiceTrace
import com.pelvavex.xiangdu.diagnostics.VoiceTraceStage
import com.pelvavex.xiangdu.diagnostics.VoiceTraceStatus
import com.pelvavex.xiangdu.network.AsrFinalReceipt
import com.pelvavex.xiangdu.network.GatewayException
import com.pelvavex.xiangdu.network.GatewayFailure
import com.pelvavex.xiangdu.network.MobileAsrStream
import com.pelvavex.xiangdu.network.MobileGatewayClient
import com.pelvavex.xiangdu.network.requireNoSnippetTransport
import com.pelvavex.xiangdu.onboarding.ConsentGate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DictationSessionCoordinator(
    internal val gateway: MobileGatewayClient,
    internal val recorder: PcmWavRecorder,
    internal val content: LocalContentRepository,
    private val consentGate: ConsentGate,
    internal val traceContext: Context,
) {
    /**
     * SupervisorJob keeps one failed operation from cancelling the others, and Main.immediate runs
     * launches made from the main thread without waiting for a dispatch.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Live recognition stream while connecting and listening; stop moves it to finalizingStream so
     * a new session never sees it.
     */
    internal var stream: MobileAsrStream? = null
    /**
     * Holds the stream during processing so cancel, fail and resetLocalData can still cancel or
     * await it; the processing job clears it only while it is still the current job.
     */
    private var finalizingStream: MobileAsrStream? = null
    /**
     * Non-null for segmented dictation capture; stop then ends capture instead of producing a WAV
     * file, and the assistant route then has no recording.
     */
    internal var segmented: SegmentedDictation? = null
    internal var activeSession: ActiveSession? = null
    private var sink: DeliverySink? = null
    /**
     * Created fresh for each session and invalidated on cancel or fail; the processing job asks it
     * before delivering and before saving history.
     */
    internal var sessionGate: DictationSessionGate? = null
    internal var connectingJob: Job? = null
    private var processingJob: Job? = null
    internal val _state = MutableStateFlow<DictationState>(DictationState.Idle)
    val state: StateFlow<DictationState> = _state.asStateFlow()
    /**
     * Nothing here launches on this scope; close cancels its job together with scope's.
     */
    internal val submissionScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val currentSessionId: String? get() = activeSession?.id

    /**
     * Returns true only when a session was recorded and its connection work launched. It returns
     * false while local data is resetting, while a session or processing job is still active, or
     * when consent is missing.
     */
    fun start(
        deliverySink: DeliverySink,
        mode: SessionMode = SessionMode.DICTATION,
        interaction: RecordingInteraction = RecordingInteraction.TAP,
        editorGeneration: Long? = null,
        sessionId: String = UUID.randomUUID().toString(),
        pressUptimeMs: Long? = null,
    ): Boolean {
        if (content.workGate.resetting) return false
        // A processing job can outlive its session fields, so a new session waits until an earlier
        // result is no longer being delivered.
        if (activeSession != null || processingJob?.isActive == true) return false
        if (!consentGate.isConsentGranted()) {
            // No session exists yet, so the failure carries an empty session id and cannot be
            // recovered.
            _state.value = DictationState.Failed("", "CONSENT_REQUIRED", recoverable = false, mode = mode, interaction = interaction)
            return false
        }
        val session = ActiveSession(
            id = sessionId,
            mode = mode,
            interaction = interaction,
            processingRequestId = UUID.randomUUID().toString(),
            startedAtElapsedRealtimeMs = SystemClock.elapsedRealtime(),
            editorGeneration = editorGeneration,
        )
        activeSession = session
        sink = deliverySink
        sessionGate = DictationSessionGate()
        // Shared by both branches below so the trace is written on the calling thread for taps and
        // on IO for presses.
        fun traceStart() {
            DebugVoiceTrace.record(traceContext, VoiceTraceStage.SESSION_START, sessionId = session.id, requestId = session.processingRequestId, editorGeneration = session.editorGeneration)
        }
        // 按住启动时把诊断写入移出主线程，避免拖慢首次录音。
        if (pressUptimeMs == null) {
            traceStart()
        } else {
            scope.launch(Dispatchers.IO) { traceStart() }
        }
        // Press-and-hold skips the Connecting state; the next state it sees comes from the
        // launched work.
        val showConnectingBeforeWorker = interaction != RecordingInteraction.PRESSING
        if (showConnectingBeforeWorker) {
            _state.value = DictationState.Connecting(session.id, mode, interaction)
        }
        // 建立识别连接并开始采集；失败时以可恢复错误结束会话。
        connectingJob = launchOperation { startSession(session, mode, interaction, pressUptimeMs) }
        return true
    }

    internal fun startDictationCapture(
        session: ActiveSession,
        dictation: SegmentedDictation,
        pressUptimeMs: Long?,
    ) {
        // Cleared on the first chunk so press-to-first-chunk latency is measured once; for example
        // a press at uptime 1000 ms and a first chunk at 1180 ms gives 180 ms. A null press time
        // skips the measurement.
        var pendingFirstChunkUptime: Long? = pressUptimeMs
        recorder.start(
            onPcmChunk = { chunk ->
                pendingFirstChunkUptime?.let { pressedAt ->
                    pendingFirstChunkUptime = null
                    val readyToFirstChunk = SystemClock.uptimeMillis() - pressedAt
                    scope.launch(Dispatchers.IO) { recordFirstPcmRead(session, readyToFirstChunk) }
                }
                dictation.append(chunk)
            },
            continuous = true,
            onFailure = { error -> scope.launch { failIfCurrent(session, error) } },
        ).getOrThrow()
        // Null for taps; for presses this is the time from press to a running recorder.
        val readyToRecording = pressUptimeMs?.let { SystemClock.uptimeMillis() - it }
        _state.value = DictationState.Listening(
            session.id, mode = session.mode, interaction = session.interaction,
            startedAtElapsedRealtimeMs = SystemClock.elapsedRealtime(),
        )
        DebugVoiceTrace.record(
            traceContext, VoiceTraceStage.RECORDING_STARTED,
            latencyMs = readyToRecording, sessionId = session.id,
            editorGeneration = session.editorGeneration,
        )
    }

    // 将按住中的会话确认为最终交互方式，并放行等待中的手势确认。
    fun confirmPress(sessionId: String, interaction: RecordingInteraction) {
        // Stale ids, ended sessions and already confirmed presses are ignored, so a repeated
        // confirmation does nothing.
        val session = activeSession?.takeIf {
            it.id == sessionId && it.interaction == RecordingInteraction.PRESSING
        } ?: return
        // Throws IllegalArgumentException when the caller passes PRESSING.
        require(interaction != RecordingInteraction.PRESSING)
        session.interaction = interaction
        (_state.value as? DictationState.Listening)?.let {
            _state.value = it.copy(interaction = interaction)
        }
        // Completing an already completed deferred returns false and changes nothing.
        session.gestureConfirmation?.complete(Unit)
    }

    /**
     * Acts only from Listening and switches to Finalizing first, so a second call returns at the
     * state check.
     */
    fun stop() {
        val session = activeSession ?: return
        if (_state.value !is DictationState.Listening) return
        _state.value = DictationState.Finalizing(session.id, session.mode, session.interaction)
        val dictation = segmented
        val recording = if (dictation != null) {
            recorder.stopCapture().exceptionOrNull()?.let {
                // fail cancels the stream, capture and recorder itself, so this branch only
                // returns.
                fail(session.id, errorCode(it), true)
                return
            }
            dictation.endCapture()
            null
        } else {
            // Non-segmented capture stops into a recording file that the assistant route uploads.
            recorder.stop().getOrElse {
                fail(session.id, errorCode(it), true)
                stream?.cancel()
                stream = null
                return
            }
        }
        // Latency here is the time since the session started, not since recording began.
        DebugVoiceTrace.record(
            traceContext, VoiceTraceStage.RECORDING_STOPPED,
            latencyMs = SystemClock.elapsedRealtime() - session.startedAtElapsedRealtimeMs,
            sessionId = session.id, editorGeneration = session.editorGeneration,
        )
        val asrToFinalize = stream
        finalizingStream = asrToFinalize
        stream = null
        // Runs inside content.operation like the connection work; cancel and fail cancel this job.
        processingJob = launchOperation {
            try {
                // A null gate means the session was torn down before this job ran.
                val gate = sessionGate ?: return@launchOperation
                val policy = VoiceSessionPolicy.forMode(session.mode)
                val onRawFinal: suspend () -> Boolean = { rawFinalOnMain(this@DictationSessionCoordinator, session, gate) }
                val processed = when (policy.route) {
                    VoiceProcessingRoute.DICTATION -> {
                        // A missing segmented capture becomes ASR_SESSION_MISSING and reaches the
                        // failure handler below.
                        val assembly = dictation?.awaitResult()
                            ?: throw GatewayException("ASR_SESSION_MISSING")
                        // A false answer becomes a cancellation, which the handler below turns
                        // into cancel() if this session is still current.
                        if (!onRawFinal()) throw CancellationException("voice session invalidated")
                        val result = gateway.processTranscript(
                            raw = assembly.text,
                            vocabulary = session.vocabulary,
                            style = session.style,
                            requestId = session.processingRequestId,
                            traceSessionId = session.id,
                            editorGeneration = session.editorGeneration,
                            snippets = session.snippets,
                            asrSegmentCount = assembly.segmentCount,
                        )
                        ProcessedVoiceResult(
                            text = result.text,
                            usedRawFallback = result.processingPath == "RAW_FALLBACK",
                            fallbackReason = result.fallbackReason,
                        )
                    }
                    VoiceProcessingRoute.ASSISTANT -> {
                        // requireNotNull throws IllegalArgumentException when no recording exists,
                        // and that exception is handled as a failure.
                        val assistantRecording = requireNotNull(recording)
                        // Vocabulary evidence is read on IO, then the gateway call continues on
                        // scope.
                        val anchors = withContext(Dispatchers.IO) { content.vocabularyEvidence() }
                        val result = gateway.assistant(
                            wavFile = assistantRecording,
                            requestId = session.processingRequestId,
                            traceSessionId = session.id,
                            vocabulary = anchors,
                            stream = asrToFinalize,
                            onRawFinal = onRawFinal,
                            editorGeneration = session.editorGeneration,
                        )
                        ProcessedVoiceResult(result.text, usedRawFallback = false)
                    }
                }
                // Throws IllegalStateException, which is handled as a failure, when a route that
                // forbids raw fallback reports one.
                check(policy.allowsRawFallback || !processed.usedRawFallback) {
                    "Assistant processing cannot return a Raw fallback"
                }
                // The session may have been replaced or cleared while the gateway call suspended;
                // this job then ends without touching state.
                if (activeSession?.id != session.id) return@launchOperation
                val currentSink = sink ?: return@launchOperation
                requireNoSnippetTransport(processed.text)
                // A false answer ends the job without delivery or any state change.
                if (!gate.beginDelivery()) return@launchOperation
                _state.value = DictationState.Delivering(session.id, session.mode, session.interaction)
                val deliveryStartedAt = SystemClock.elapsedRealtime()
                DebugVoiceTrace.record(
                    traceContext, VoiceTraceStage.DELIVERY_ATTEMPT,
                    sessionId = session.id, requestId = session.processingRequestId,
                    editorGeneration = session.editorGeneration,
                )
                // Cancellation passes through untouched; any other sink exception is traced as
                // DELIVERY_FAIL and rethrown to the failure handler.
                val delivered = try {
                    currentSink.deliver(processed.text)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    DebugVoiceTrace.record(
                        traceContext, VoiceTraceStage.DELIVERY_FAIL,
                        status = DebugVoiceTrace.statusFor(e),
                        latencyMs = SystemClock.elapsedRealtime() - deliveryStartedAt,
                        sessionId = session.id, requestId = session.processingRequestId,
                        editorGeneration = session.editorGeneration,
                    )
                    throw e
                }
                // deliver can suspend, so session ownership is checked again before the result is
                // used.
                if (activeSession?.id != session.id) return@launchOperation
                // A sink that returns false gets a DELIVERY_REJECTED trace and a recoverable
                // DELIVERY_FAILED state.
                if (!delivered) {
                    DebugVoiceTrace.record(
                        traceContext, VoiceTraceStage.DELIVERY_FAIL,
                        status = VoiceTraceStatus.DELIVERY_REJECTED,
                        latencyMs = SystemClock.elapsedRealtime() - deliveryStartedAt,
                        sessionId = session.id, requestId = session.processingRequestId,
                        editorGeneration = session.editorGeneration,
                    )
                    fail(session.id, "DELIVERY_FAILED", true)
                    return@launchOperation
                }
                // After a successful delivery the recovery draft is dropped, and clearing
                // finalReceipt makes a later preserveConfirmedText return early.
                content.recovery.clearSession(session.id)
                session.finalReceipt = null
                DebugVoiceTrace.record(
                    traceContext, VoiceTraceStage.DELIVERY_SUCCESS,
                    latencyMs = SystemClock.elapsedRealtime() - deliveryStartedAt,
                    sessionId = session.id, requestId = session.processingRequestId,
                    editorGeneration = session.editorGeneration,
                )
                // Short-circuit order means beginPersistence is asked only after the policy and
                // preview checks pass, and history settings are read last.
                if (policy.persistsDeliveredResult &&
                    permitsPreviewHistory(session.mode, currentSink) &&
                    gate.beginPersistence() &&
                    content.isHistoryEnabled()
                ) {
                    // 历史记录只是附带保存，失败不影响已送达的结果。
                    try {
                        content.saveHistory(processed.text)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (_: Exception) {
                    }
                }
                if (activeSession?.id == session.id) {
                    _state.value = DictationState.Delivered(
                        sessionId = session.id,
                        text = processed.text,
                        usedRawFallback = processed.usedRawFallback,
                        mode = session.mode,
                        interaction = session.interaction,
                        noticeCode = processed.fallbackReason,
                    )
                }
            } catch (e: CancellationException) {
                // Compares by identity, so a replacement session that reuses the id is not
                // cancelled.
                if (activeSession === session) cancel()
            } catch (e: Exception) {
                if (activeSession?.id == session.id) {
                    // For example HTTP_503 in assistant mode becomes ASSISTANT_NOT_AVAILABLE,
                    // while the same code in dictation mode goes through errorCode.
                    val mappedCode = if (
                        session.mode == SessionMode.ASSISTANT &&
                        e is GatewayException &&
                        e.code in setOf(
                            "HTTP_404", "HTTP_502", "HTTP_503",
                            "HTTP_504", "MOBILE_V1_DISABLED",
                        )
                    ) "ASSISTANT_NOT_AVAILABLE" else errorCode(e)
                    fail(session.id, mappedCode, true)
                }
            } finally {
                // The recording file is deleted on every outcome.
                recording?.delete()
                // Cleared only if segmented still holds this job's capture, so a newer session's
                // capture is left alone.
                if (segmented === dictation) {
                    segmented = null
                    dictation?.cancel()
                }
                // Only delivered sessions are released here; failure and cancel paths have already
                // cleared these fields.
                if (activeSession?.id == session.id && _state.value is DictationState.Delivered) {
                    activeSession = null
                    sink = null
                    sessionGate = null
                }
                // Compares with this coroutine's own job so a newer processing job is not cleared.
                if (processingJob === coroutineContext.job) {
                    processingJob = null
                    finalizingStream = null
                }
            }
        }
    }

    /**
     * Every session operation runs inside content.operation, and the returned Job is the handle
     * that cancel and fail cancel.
     */
    private fun launchOperation(block: suspend () -> Unit): Job = scope.launch {
        content.operation { block() }
    }

    suspend fun resetLocalData() {
        // Snapshots streams and capture before cancel nulls the fields, so their shutdown can
        // still be awaited.
        val activeStreams = listOfNotNull(stream, finalizingStream)
        val capture = segmented
        // 先终止会话并等待采集与连接结束，再清理本地恢复数据。
        cancel()
        capture?.awaitStopped()
        activeStreams.forEach { it.awaitPreparation() }
        // Recovery data is cleared after the waits, then the state is set to Idle even if cancel
        // had published a Failed state.
        clearRecovery(); _state.value = DictationState.Idle
    }

    /**
     * With no active session this does nothing. CANCELLED and SESSION_REPLACED drop the recovery
     * draft; any other code keeps confirmed dictation text for recovery.
     */
    fun cancel(code: String = "CANCELLED") {
        val session = activeSession ?: return
        if (code in setOf("CANCELLED", "SESSION_REPLACED")) {
            content.recovery.clearSession(session.id)
        } else preserveConfirmedText(session, code)
        activeSession = null
        sink = null
        connectingJob?.cancel(); connectingJob = null
        processingJob?.cancel(); processingJob = null
        stream?.cancel(); stream = null
        segmented?.cancel(); segmented = null
        finalizingStream?.cancel(); finalizingStream = null
        recorder.cancel()
        sessionGate?.invalidate(); sessionGate = null
        // The policy chooses the final state for the code; only a Failed result is given the
        // recovery flag.
        val cancelled = VoiceLifecyclePolicy.cancelledState(
            session.id,
            session.mode,
            session.interaction,
            code,
        )
        _state.value = if (cancelled is DictationState.Failed) {
            // 仅当最近的恢复草稿属于本会话时才标记可恢复。
            cancelled.copy(
                hasRecovery = content.recovery.latest()?.sessionId == session.id,
            )
        } else cancelled
    }

    /**
     * Cancels both scopes' jobs, after which nothing more can launch on them.
     */
    fun close() { cancel(); scope.coroutineContext[Job]?.cancel(); submissionScope.coroutineContext[Job]?.cancel() }

    /**
     * Ignores a stale session id, so late failures from an earlier session cannot end the current
     * one.
     */
    internal fun fail(sessionId: String, code: String, recoverable: Boolean) {
        val session = activeSession ?: return
        if (session.id != sessionId) return
        preserveConfirmedText(session, code)
        connectingJob?.cancel(); connectingJob = null
        processingJob?.cancel(); stream?.cancel(); stream = null
        segmented?.cancel(); segmented = null; finalizingStream?.cancel(); finalizingStream = null
        recorder.cancel()
        sessionGate?.invalidate(); sessionGate = null
        activeSession = null; sink = null
        // The trace status is derived from a GatewayException built from the code alone.
        DebugVoiceTrace.record(
            traceContext, VoiceTraceStage.SESSION_FAILED,
            status = DebugVoiceTrace.statusFor(GatewayException(code)),
            sessionId = session.id, requestId = session.processingRequestId,
            errorCode = code,
        )
        _state.value = DictationState.Failed(
            sessionId = sessionId,
            code = code,
            recoverable = recoverable,
            mode = session.mode,
            interaction = session.interaction,
            // 标记最近的恢复草稿是否属于本会话。
            hasRecovery = content.recovery.latest()?.sessionId == sessionId,
        )
    }

    /**
     * Drops every recovery draft, not only the current session's, and clears the flag on a shown
     * failure.
     */
    fun clearRecovery() {
        content.recovery.clear()
        (_state.value as? DictationState.Failed)?.let {
            _state.value = it.copy(hasRecovery = false)
        }
    }

    internal fun preserveConfirmedText(session: ActiveSession, reason: String) {
        // Only dictation sessions with at least one final receipt save a draft.
        if (session.mode != SessionMode.DICTATION) return
        val last = session.finalReceipt ?: return
        // Blank confirmed text falls back to the last receipt's text; for example confirmedText ""
        // with final text "hello" saves "hello".
        val text = session.confirmedText.ifBlank { last.text }
        // An open receipt is closed at the samples submitted so far and saved with the others.
        val openReceipt = session.pendingReceipt?.copy(
            endSample = session.progress.submittedSamples,
        )
        // Save errors are swallowed so teardown continues even when no draft is written.
        runCatching {
            content.recovery.save(
                sessionId = session.id,
                text = text,
                finalizedSegments = session.finalizedSegments.coerceAtLeast(1),
                settlementUncertain = session.settlementUncertain || !last.settlementConfirmed
                    || openReceipt != null,
                reason = reason,
                receipts = session.receipts + listOfNotNull(openReceipt),
            )
        }
    }

    internal fun errorCode(error: Throwable): String = GatewayFailure.codeFor(error)

    /**
     * Per-session record; later steps read and update its fields, and it is compared by identity
     * where replacement matters. gestureConfirmation exists only for sessions that start as
     * PRESSING.
     */
    internal data class ActiveSession(
        val id: String,
        val mode: SessionMode,
        var interaction: RecordingInteraction,
        val processingRequestId: String,
        val startedAtElapsedRealtimeMs: Long,
        val editorGeneration: Long?,
        var finalReceipt: AsrFinalReceipt? = null,
        var pendingReceipt: AsrFinalReceipt? = null,
        var progress: DictationProgress = DictationProgress(),
        var confirmedText: String = "",
        var finalizedSegments: Int = 0,
        var settlementUncertain: Boolean = false,
        val receipts: MutableList<AsrFinalReceipt> = mutableListOf(),
        var vocabulary: List<Pair<String, String>> = emptyList(),
        var style: Pair<String, String> = "other" to "natural",
        var snippets: List<Pair<String, String>> = emptyList(),
        val gestureConfirmation: CompletableDeferred<Unit>? =
            if (interaction == RecordingInteraction.PRESSING) CompletableDeferred() else null,
    )
}
