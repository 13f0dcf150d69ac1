package com.pelvavex.xiangdu.network

import android.content.Context
import com.pelvavex.xiangdu.audio.ProtectedWavRecording
import com.pelvavex.xiangdu.diagnostics.DebugVoiceTrace
import com.pelvavex.xiangdu.diagnostics.ProductionVoiceTrace
import com.pelvavex.xiangdu.diagnostics.VoiceTraceStage
import com.pelvavex.xiangdu.diagnostics.VoiceTraceStatus
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * appContext must be non-null before processTranscript or assistant runs, because every trace call
 * unwraps it with !!.
 */
class MobileGatewayClient(
    private val backgroundJobs: BackgroundJobRegistry? = null,
    networkObservation: NetworkObservationMode = NetworkObservationMode.FIRST_VOICE_UNLOCK_SCOPED,
    private val appContext: Context? = null,
) {
    /**
     * Entry for a full recording.
     * RAW is confirmed before processing; cancellation never leaks raw.
     */
    internal suspend fun dictate(
        wavFile: ProtectedWavRecording,
        vocabulary: List<Pair<String, String>>,
        style: Pair<String, String>,
        stream: MobileAsrStream? = null,
        onRawFinal: suspend () -> Boolean = { true },
        requestId: String = java.util.UUID.randomUUID().toString(),
        traceSessionId: String? = null,
        editorGeneration: Long? = null,
        snippets: List<Pair<String, String>> = emptyList(),
        onAsrFinal: suspend (AsrFinalReceipt) -> Unit = {},
    ): DictationResult = withContext(Dispatchers.IO) {
        // dictate passes false here, while assistant relies on the parameter's default.
        val raw = resolveFinalTranscript(
            wavFile,
            vocabulary,
            stream,
            traceSessionId,
            editorGeneration,
            false,
        )
        // The receipt is delivered before onRawFinal is checked, so it fires even for sessions
        // that are then cancelled. With no stream, asrRequestId is null and settlementConfirmed is
        // false.
        onAsrFinal(
            AsrFinalReceipt(
                transcript = raw,
                asrRequestId = stream?.requestId,
                settlementConfirmed = stream?.settlementConfirmed == true,
            )
        )
        // When the session is invalidated after ASR, this throws before any processing, so no
        // DictationResult carries the raw text. The rethrow branch in processTranscript lets it
        // through instead of turning it into a RAW_FALLBACK.
        if (!onRawFinal()) throw CancellationException("voice session invalidated")
        processTranscript(
            raw = raw,
            vocabulary = vocabulary,
            style = style,
            requestId = requestId,
            traceSessionId = traceSessionId,
            editorGeneration = editorGeneration,
            snippets = snippets,
        )
    }

    /** Processes an already-resolved transcript. */
    internal suspend fun processTranscript(
        raw: String,
        vocabulary: List<Pair<String, String>>,
        style: Pair<String, String>,
        requestId: String,
        traceSessionId: String?,
        editorGeneration: Long?,
        snippets: List<Pair<String, String>>,
        asrSegmentCount: Int = 1,
    ): DictationResult = withContext(Dispatchers.IO) {
        // The finally block reads this flag, so it stays false on success and is set on both
        // fallback branches.
        var rawFallbackKept = false
        try {
            val result = process(raw, vocabulary, style, requestId, snippets, traceSessionId)
            DebugVoiceTrace.record(
                appContext!!,
                VoiceTraceStage.PROCESS_COMPLETED,
                traceSessionId = traceSessionId,
                editorGeneration = editorGeneration,
                asrSegmentCount = asrSegmentCount,
            )
            result
        } catch (error: GatewayException) {
            rawFallbackKept = true
            DebugVoiceTrace.record(
                appContext!!,
                VoiceTraceStage.PROCESS_FAILED,
                DebugVoiceTrace.statusFor(error),
                traceSessionId,
                editorGeneration = editorGeneration,
                asrSegmentCount = asrSegmentCount,
            )
            DictationResult(raw, raw, "RAW_FALLBACK", error.code)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Any other failure keeps the user's raw dictation rather than dropping it.
            rawFallbackKept = true
            DebugVoiceTrace.record(
                appContext!!,
                VoiceTraceStage.PROCESS_FAILED,
                VoiceTraceStatus.FAIL,
                traceSessionId,
                editorGeneration = editorGeneration,
                asrSegmentCount = asrSegmentCount,
                rawFallbackKept = true,
            )
            DictationResult(raw, raw, "RAW_FALLBACK", "PROCESS_UNAVAILABLE")
        } finally {
            // RAW is always kept on every failure path above.
            DebugVoiceTrace.record(
                appContext!!,
                VoiceTraceStage.FALLBACK_RAW_KEPT,
                VoiceTraceStatus.PASS,
                traceSessionId,
                editorGeneration = editorGeneration,
                rawFallbackKept = rawFallbackKept,
            )
        }
    }

    /** AI command mode through the /v2 assistant gateway. */
    suspend fun assistant(
        wavFile: ProtectedWavRecording,
        requestId: String,
        vocabulary: List<Pair<String, String>> = emptyList(),
        stream: MobileAsrStream? = null,
        onRawFinal: suspend () -> Boolean = { true },
        traceSessionId: String? = null,
        editorGeneration: Long? = null,
    ): AssistantResult = withContext(Dispatchers.IO) {
        val commandTranscript = resolveFinalTranscript(
            wavFile,
            vocabulary,
            stream,
            traceSessionId,
            editorGeneration,
        )
        // Unlike dictate, assistant has no raw fallback. Every failure after this point is traced
        // as NOT_DELIVERED and rethrown.
        if (!onRawFinal()) throw CancellationException("voice session invalidated")
        try {
            val result = processAssistant(commandTranscript, requestId, traceSessionId)
            // If this check throws, the catch below treats it like a gateway failure: the result
            // is not returned and the error is rethrown.
            requireNoSnippetTransport(result.text)
            ProductionVoiceTrace.record(
                appContext!!,
                VoiceTraceStage.ASSISTANT_PROCESSED,
                traceSessionId = traceSessionId,
                requestId = requestId,
                endpoint = "/v2/assistant/process",
                httpStatus = 200,
                llmModel = result.model,
                delivery = "ASSISTANT_GENERATION",
            )
            DebugVoiceTrace.record(
                appContext!!,
                VoiceTraceStage.ASSISTANT_PROCESSED,
                traceSessionId = traceSessionId,
                requestId = requestId,
                editorGeneration = editorGeneration,
            )
            result
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // httpStatus is null for any error that is not a GatewayException.
            ProductionVoiceTrace.record(
                appContext!!,
                VoiceTraceStage.ASSISTANT_FAILED,
                traceSessionId,
                requestId,
                DebugVoiceTrace.statusFor(error),
                "/v2/assistant/process",
                (error as? GatewayException)?.httpStatus,
                "NOT_DELIVERED",
            )
            DebugVoiceTrace.record(
                appContext!!,
                VoiceTraceStage.ASSISTANT_FAILED,
                DebugVoiceTrace.statusFor(error),
                traceSessionId = traceSessionId,
                requestId = requestId,
                editorGeneration = editorGeneration,
            )
            throw error
        }
    }

    /**
     * This records no traces and uses a fresh request id on each call. On failure it returns the
     * input unchanged, and a GatewayException with a null code maps to PROCESS_UNAVAILABLE.
     */
    suspend fun reprocessText(
        protectedTranscript: String,
        vocabulary: List<Pair<String, String>> = emptyList(),
        style: Pair<String, String> = "other" to "natural",
    ): DictationResult = withContext(Dispatchers.IO) {
        try {
            val result = process(protectedTranscript, vocabulary, style, UUID.randomUUID().toString())
            result
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val errorCode = when (error) {
                is GatewayException -> error.code ?: "PROCESS_UNAVAILABLE"
                else -> "PROCESS_UNAVAILABLE"
            }
            DictationResult(protectedTranscript, protectedTranscript, "RAW_FALLBACK", errorCode)
        }
    }

}
