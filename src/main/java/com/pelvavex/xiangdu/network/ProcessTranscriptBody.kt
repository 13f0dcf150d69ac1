/*
 * Sends a dictation transcript through gateway processing and resolves the reply against the raw
 * text. Snippets are protected first, and a capacity check picks either the long-transcript call
 * or the regular process call. processOrDeliverRaw gets the deterministic baseline, a failure
 * callback that records raw-fallback traces, and a block that runs the chosen call and records the
 * success stages. One start timestamp feeds the latency of both the failure and success traces. A
 * closing production trace records the processing path, fallback reason, counts and whether the
 * final text differs from the raw input.
 */
package com.pelvavex.xiangdu.network

import android.os.SystemClock

import com.pelvavex.xiangdu.diagnostics.DebugVoiceTrace
import com.pelvavex.xiangdu.diagnostics.ProductionVoiceTrace
import com.pelvavex.xiangdu.diagnostics.VoiceTraceStage

internal suspend fun MobileGatewayClient.processTranscriptBody(
    raw: String,
    snippets: List<Pair<String, String>>,
    asrSegmentCount: Int,
    traceSessionId: String?,
    requestId: String,
    editorGeneration: Long?,
    vocabulary: List<Pair<String, String>>,
    style: Pair<String, String>,
): DictationResult {
    // Both calls below take the protected transcript and snippet tokens from this result, never
    // the raw text.
    val prepared = DictationSnippets.protect(raw, snippets)
    val longRequest = LongDictationPlanner.needsCapacityCheck(prepared.protectedTranscript, asrSegmentCount)
    // The endpoint string is used here only to label the fallback trace, so it must stay in step
    // with the branch at the processing call.
    val endpoint = if (longRequest) "/v1/text/process" else "/v2/dictation/process"
    // A monotonic clock, so the latency values cannot go negative if the wall clock changes.
    val processStartedAt = SystemClock.elapsedRealtime()
    DebugVoiceTrace.record(
        context = appContext,
        stage = VoiceTraceStage.DICTATION_PROCESS_START,
        sessionId = traceSessionId,
        requestId = requestId,
        editorGeneration = editorGeneration,
    )
    val deterministicExpandedBaseline = prepared.deterministicExpandedBaseline
    // The first lambda takes the exception that failed processing; the trailing block is the
    // processing work itself.
    val delivered = processOrDeliverRaw(deterministicExpandedBaseline, { exception ->
        ProductionVoiceTrace.record(
            context = appContext,
            stage = VoiceTraceStage.DICTATION_RAW_FALLBACK,
            sessionId = traceSessionId,
            requestId = requestId,
            status = DebugVoiceTrace.statusFor(exception),
            endpoint = endpoint,
            httpStatus = (exception as? GatewayException)?.httpStatus,
            processingPath = "RAW_FALLBACK",
            fallbackReason = (exception as? GatewayException)?.code ?: "PROCESS_UNAVAILABLE",
            fallbackOrigin = "CLIENT",
        )
        // Failure latency is measured from the same start point as success latency, so the two are
        // comparable.
        DebugVoiceTrace.record(
            context = appContext,
            stage = VoiceTraceStage.DICTATION_PROCESS_FAIL,
            status = DebugVoiceTrace.statusFor(exception),
            sessionId = traceSessionId,
            requestId = requestId,
            editorGeneration = editorGeneration,
            latencyMs = SystemClock.elapsedRealtime() - processStartedAt,
        )
        DebugVoiceTrace.record(
            context = appContext,
            stage = VoiceTraceStage.DICTATION_RAW_FALLBACK,
            status = DebugVoiceTrace.statusFor(exception),
            sessionId = traceSessionId,
            requestId = requestId,
            editorGeneration = editorGeneration,
        )
    }) {
        // Same condition as the endpoint choice above, so the traced endpoint matches the call
        // made.
        if (longRequest) {
            processLongTranscript(
                transcript = prepared.protectedTranscript,
                vocabulary = vocabulary,
                style = style,
                requestId = requestId,
                snippetTokens = prepared.tokens,
                traceSessionId = traceSessionId,
            )
        } else {
            process(
                protectedTranscript = prepared.protectedTranscript,
                vocabulary = vocabulary,
                style = style,
                requestId = requestId,
                snippetTokens = prepared.tokens,
                traceSessionId = traceSessionId,
            )
        }.also {
            // The debug stages are recorded only after the call returns, so a thrown call produces
            // only the failure traces.
            DebugVoiceTrace.record(
                context = appContext,
                stage = VoiceTraceStage.DICTATION_PROCESSED,
                sessionId = traceSessionId,
                requestId = requestId,
                editorGeneration = editorGeneration,
            )
            DebugVoiceTrace.record(
                context = appContext,
                stage = VoiceTraceStage.DICTATION_PROCESS_SUCCESS,
                sessionId = traceSessionId,
                requestId = requestId,
                editorGeneration = editorGeneration,
                latencyMs = SystemClock.elapsedRealtime() - processStartedAt,
            )
        }
    }
    // Resolution needs the raw text as well as the delivered reply, since the returned result may
    // report a fallback reason.
    val result = prepared.resolve(delivered, raw)
    ProductionVoiceTrace.record(
        context = appContext,
        stage = VoiceTraceStage.DICTATION_PROCESSED,
        sessionId = traceSessionId,
        requestId = requestId,
        processingPath = result.processingPath,
        fallbackReason = result.fallbackReason,
        fallbackOrigin = if (result.fallbackReason == "SNIPPET_MARKER_INTEGRITY") "CLIENT" else null,
        vocabularyCount = vocabulary.size,
        snippetCount = prepared.tokens.size,
        changed = result.text != raw,
    )
    return result
}
