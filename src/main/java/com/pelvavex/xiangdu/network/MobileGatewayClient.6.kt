package com.pelvavex.xiangdu.network

import android.content.Context
import android.os.SystemClock
import com.pelvavex.xiangdu.diagnostics.DebugVoiceTrace
import com.pelvavex.xiangdu.diagnostics.ProductionVoiceTrace
import com.pelvavex.xiangdu.diagnostics.VoiceTraceStage
import java.util.concurrent.CancellationException

class MobileGatewayClient(private val appContext: Context) {
    private suspend fun deviceAccessForSession(
        sessionId: String?,
        requestId: String?,
        editorGeneration: Long?
    ): String {
        // elapsedRealtime is monotonic, so elapsedMs is not skewed by wall-clock changes.
        val startedAt = SystemClock.elapsedRealtime()
        DebugVoiceTrace.record(
            appContext,
            VoiceTraceStage.DEVICE_AUTH_START,
            sessionId = sessionId,
            requestId = requestId,
            editorGeneration = editorGeneration
        )
        return try {
            val access = ensureDeviceAccessToken()
            DebugVoiceTrace.record(
                appContext,
                VoiceTraceStage.DEVICE_AUTH_OK,
                sessionId = sessionId,
                requestId = requestId,
                editorGeneration = editorGeneration,
                elapsedMs = SystemClock.elapsedRealtime() - startedAt
            )
            access
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            DebugVoiceTrace.record(
                appContext,
                VoiceTraceStage.DEVICE_AUTH_FAIL,
                status = DebugVoiceTrace.statusFor(error),
                sessionId = sessionId,
                requestId = requestId,
                editorGeneration = editorGeneration,
                elapsedMs = SystemClock.elapsedRealtime() - startedAt
            )
            // The original error is rethrown after the failure trace, so callers still see its
            // exact type.
            throw error
        }
    }

    suspend fun process(
        protectedTranscript: String,
        vocabulary: List<Pair<String, String>>,
        style: Pair<String, String>,
        requestId: String,
        snippetTokens: List<String> = emptyList(),
        traceSessionId: String? = null
    ): DictationResult {
        val payload = mobileDictationRequest(
            protectedTranscript = protectedTranscript,
            vocabulary = vocabulary,
            style = style,
            clientVersion = "android-1.2.10",
            snippetTokens = snippetTokens
        )
        val response = longTextRequest(
            path = "/v2/dictation/process",
            body = payload,
            requestId = requestId,
            sessionId = traceSessionId,
            timeoutSeconds = 8
        )
        val text = response.optString("finalProtectedText")
        // A blank result counts as a failure, so the caller never receives empty text as success.
        if (text.isBlank()) {
            throw GatewayException("PROCESS_EMPTY")
        }
        ProductionVoiceTrace.record(
            appContext,
            VoiceTraceStage.DICTATION_PROCESS_SUCCESS,
            sessionId = traceSessionId,
            requestId = requestId,
            endpointPath = "/v2/dictation/process",
            httpStatus = 200,
            processingPath = response.optString("processingPath"),
            modelName = response.optString("model"),
            fallbackReason = response.optString("fallbackReason"),
            requestDecision = if (response.optString("processingPath") == "RAW_FALLBACK") "SERVER" else null,
            vocabularyCount = vocabulary.size,
            appSnippetTokenCount = snippetTokens.size
        )
        return DictationResult(
            finalProtectedText = text,
            rawProtectedText = protectedTranscript,
            modelPath = response.optString("processingPath", "RAW_FALLBACK"),
            fallbackReason = response.optString("fallbackReason").ifBlank { null }
        )
    }

    suspend fun processLongTranscript(
        transcript: String,
        vocabulary: List<Pair<String, String>>,
        style: Pair<String, String>,
        requestId: String,
        snippetTokens: List<String>,
        traceSessionId: String?
    ): DictationResult {
        val bootstrap = bootstrap()
        // Both flags must be on; otherwise the call fails before any text request is sent.
        if (!bootstrap.enabled || !bootstrap.cloudDictation) {
            throw GatewayException("MOBILE_V1_DISABLED")
        }
        val capacity = LongTextCapacity.fromJson(
            longTextRequest(
                path = "/v1/text/capabilities",
                body = null,
                requestId = requestId,
                sessionId = traceSessionId,
                timeoutSeconds = 15
            )
        )
        val semanticAssets = listOf(
            "semantic_state_v46_context_lexical_contract.txt",
            "semantic_state_v46_context_lexical_examples.txt"
        )
        // Bundled contract and examples, joined into one planner prompt.
        val semanticContract = semanticAssets.joinToString("\n\n") { name ->
            appContext.assets.open("dictation/$name")
                .bufferedReader()
                .use { it.readText().trimEnd() }
        }
        val evidence = mobileVocabularyEvidence(vocabulary).let { array ->
            (0 until array.length()).map { index ->
                val entry = array.getJSONObject(index)
                // getString throws if an evidence entry lacks source or preferred.
                entry.getString("source") to entry.getString("preferred")
            }
        }
        val plan = LongDictationPlanner(semanticContract).plan(
            rawProtectedText = transcript,
            vocabulary = evidence,
            activeSnippet = style,
            appSnippetTokens = snippetTokens,
            capacity = capacity
        )
        val text = organizeLongDictation(plan, requestId) { requestBody, operationId ->
            ProductionVoiceTrace.record(
                appContext,
                VoiceTraceStage.DICTATION_PROCESS_START,
                sessionId = traceSessionId,
                requestId = operationId,
                endpointPath = "/v1/text/process",
                modelName = "qwen3.8-flash"
            )
            val response = longTextRequest(
                path = "/v1/text/process",
                body = requestBody,
                requestId = operationId,
                sessionId = traceSessionId,
                timeoutSeconds = capacity.timeoutSeconds + 10
            )
            // Only reached when the request returned; a thrown error skips this success record and
            // propagates out of organizeLongDictation.
            ProductionVoiceTrace.record(
                appContext,
                VoiceTraceStage.DICTATION_PROCESS_SUCCESS,
                sessionId = traceSessionId,
                requestId = operationId,
                endpointPath = "/v1/text/process",
                httpStatus = 200,
                modelName = "qwen3.8-flash"
            )
            response
        }
        // This path always reports LLM with no fallback reason.
        return DictationResult(text, transcript, "LLM", null)
    }

}
