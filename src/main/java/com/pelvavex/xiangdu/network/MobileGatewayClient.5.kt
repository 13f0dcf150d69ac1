package com.pelvavex.xiangdu.network

import android.content.Context
import android.os.SystemClock
import com.pelvavex.xiangdu.audio.ProtectedWavRecording
import com.pelvavex.xiangdu.diagnostics.AsrFailureDetails
import com.pelvavex.xiangdu.diagnostics.DebugVoiceTrace
import com.pelvavex.xiangdu.diagnostics.VoiceTraceStage
import com.pelvavex.xiangdu.diagnostics.VoiceTraceStatus
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.Pair
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class MobileGatewayClient(context: Context) {
    private val appContext = context.applicationContext

    /**
     * Waits up to 12 s for the stream's final transcript and otherwise retries once over HTTP,
     * unless fallback is disallowed or the error is an admission failure.
     */
    private suspend fun resolveFinalTranscript(
        wavFile: ProtectedWavRecording,
        vocabulary: List<Pair<String, String>>,
        stream: MobileAsrStream?,
        traceSessionId: String?,
        editorGeneration: Long?,
        allowAutomaticFallback: Boolean = true,
    ): String {
        if (stream == null) return transcribeOnceWithTrace(wavFile, vocabulary, traceSessionId, editorGeneration, false)
        val finalStartedAt = SystemClock.elapsedRealtime()
        // The timeout catch must stay before the CancellationException catch:
        // TimeoutCancellationException is a subclass and would otherwise be treated as caller
        // cancellation.
        return try {
            withTimeout(12_000L) { stream.awaitFinalTranscript() }.also {
                DebugVoiceTrace.record(appContext, VoiceTraceStage.ASR_STREAM_FINAL, traceSessionId = traceSessionId, requestId = stream.requestId, editorGeneration = editorGeneration, latencyMs = SystemClock.elapsedRealtime() - finalStartedAt)
            }
        } catch (_: TimeoutCancellationException) {
            stream.fail(GatewayException("ASR_STREAM_TIMEOUT"))
            // After a timeout, whether the stream was billed is unknown, so without fallback the
            // caller gets this code instead of a second request.
            if (!allowAutomaticFallback) throw GatewayException("ASR_BILLING_UNCERTAIN")
            DebugVoiceTrace.record(appContext, VoiceTraceStage.STREAM_HTTP_FALLBACK, status = VoiceTraceStatus.TIMEOUT, traceSessionId = traceSessionId, requestId = stream.requestId, editorGeneration = editorGeneration)
            DebugVoiceTrace.record(appContext, VoiceTraceStage.ASR_HTTP_FALLBACK_START, status = VoiceTraceStatus.TIMEOUT, traceSessionId = traceSessionId, requestId = stream.requestId, editorGeneration = editorGeneration)
            transcribeOnceWithTrace(wavFile, vocabulary, traceSessionId, editorGeneration, fallback = true)
        } catch (cause: CancellationException) {
            // Caller cancellation stops the stream too, then is rethrown so coroutine cancellation
            // still propagates.
            stream.cancel()
            throw cause
        } catch (error: Exception) {
            if (!allowAutomaticFallback) throw error
            // Admission failures are rethrown rather than retried over HTTP.
            if (GatewayFailure.isAdmissionFailure(error)) throw error
            DebugVoiceTrace.record(appContext, VoiceTraceStage.STREAM_HTTP_FALLBACK, status = DebugVoiceTrace.statusFor(error), traceSessionId = traceSessionId, requestId = stream.requestId, editorGeneration = editorGeneration)
            DebugVoiceTrace.record(appContext, VoiceTraceStage.ASR_HTTP_FALLBACK_START, status = DebugVoiceTrace.statusFor(error), traceSessionId = traceSessionId, requestId = stream.requestId, editorGeneration = editorGeneration)
            transcribeOnceWithTrace(wavFile, vocabulary, traceSessionId, editorGeneration, fallback = true)
        }
    }

    private suspend fun transcribeOnceWithTrace(
        wavFile: ProtectedWavRecording,
        vocabulary: List<Pair<String, String>>,
        traceSessionId: String?,
        editorGeneration: Long?,
        fallback: Boolean,
    ): String {
        // Every attempt gets its own request id, so an HTTP fallback is traced apart from the
        // stream's request.
        val attemptRequestId = UUID.randomUUID().toString()
        val effectiveSessionId = traceSessionId ?: UUID.randomUUID().toString()
        val startedAt = SystemClock.elapsedRealtime()
        // Filled in by the transcriber when the request fails, for the failure trace.
        var details: AsrFailureDetails? = null
        return try {
            transcribe(wavFile, attemptRequestId, vocabulary, effectiveSessionId, editorGeneration) { details = it }.also {
                DebugVoiceTrace.record(appContext, VoiceTraceStage.HTTP_ASR_FINAL, traceSessionId = effectiveSessionId, requestId = attemptRequestId, editorGeneration = editorGeneration, latencyMs = SystemClock.elapsedRealtime() - startedAt)
                if (fallback) DebugVoiceTrace.record(appContext, VoiceTraceStage.ASR_HTTP_FALLBACK_FINAL, traceSessionId = effectiveSessionId, requestId = attemptRequestId, editorGeneration = editorGeneration, latencyMs = SystemClock.elapsedRealtime() - startedAt)
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (error: Exception) {
            DebugVoiceTrace.record(appContext, VoiceTraceStage.HTTP_ASR_FAILED, status = DebugVoiceTrace.statusFor(error), traceSessionId = effectiveSessionId, requestId = attemptRequestId, editorGeneration = editorGeneration, latencyMs = SystemClock.elapsedRealtime() - startedAt, details = details, errorCode = GatewayFailure.codeFor(error))
            throw error
        }
    }

}
