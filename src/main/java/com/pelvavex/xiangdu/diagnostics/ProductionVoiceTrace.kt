/*
 * Records voice-pipeline metadata as one JSON line per event, written both to logcat and to an
 * app-private JSONL file that is emptied and restarted when an append would exceed 32 KiB. record
 * builds each line through format, which keeps only values that pass an allow-list, regex or
 * numeric range and silently drops the rest. record, latestReport and clear are synchronized on
 * this object, so appends, reads and deletion never interleave.
 */
package com.pelvavex.xiangdu.diagnostics

import android.content.Context
import android.util.Log
import java.io.File
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

/** Production-safe voice metadata log capped at 32 KiB. */
object ProductionVoiceTrace {
    /**
     * Measured in UTF-8 bytes, counting the trailing newline of each entry.
     */
    private const val MAX_BYTES = 32L * 1024L
    private val IDENTIFIER = Regex("[A-Za-z0-9_.-]{1,64}")
    private val ERROR_CODE = Regex("[A-Z][A-Z0-9_]{0,63}")
    private val PATHS = setOf("LLM", "RAW_FALLBACK", "ASSISTANT_GENERATION", "NOT_DELIVERED")
    private val ENDPOINTS = setOf(
        "/v1/asr/stream",
        "/v1/asr/transcribe",
        "/v1/text/process",
        "/v2/dictation/process",
        "/v2/assistant/process"
    )

    @Synchronized
    fun record(
        context: Context, stage: VoiceTraceStage, sessionId: String?, requestId: String?,
        status: VoiceTraceStatus = VoiceTraceStatus.OK, endpoint: String? = null,
        httpStatus: Int? = null, processingPath: String? = null, model: String? = null,
        fallbackReason: String? = null, fallbackOrigin: String? = null,
        vocabularyCount: Int? = null, snippetCount: Int? = null, changed: Boolean? = null,
        errorCode: String? = null, asrFailure: AsrFailureDetails? = null
    ) {
        // Any failure, whether from formatting, logcat or file I/O, is swallowed, so record never
        // throws to its caller.
        runCatching {
            val entry = format(
                stage, sessionId, requestId, status, endpoint, httpStatus, processingPath, model,
                fallbackReason, fallbackOrigin, vocabularyCount, snippetCount, changed, errorCode,
                asrFailure
            )
            Log.i("XiangduVoiceMetadata", entry)
            val file = File(context.applicationContext.filesDir, "diagnostics/voice-metadata.jsonl")
            val parent = file.parentFile ?: return@runCatching
            if (!parent.isDirectory && !parent.mkdirs()) return@runCatching
            // Start over once the entry would push the file past the cap.
            if (file.length() + entry.toByteArray(Charsets.UTF_8).size + 1L > MAX_BYTES) file.writeText("", Charsets.UTF_8)
            // With 32,700 bytes already stored, a 100-byte entry needs 32,700 + 100 + 1 = 32,801 >
            // 32,768, so the file is emptied before this append.
            file.appendText(entry + "\n", Charsets.UTF_8)
        }
    }

    internal fun format(
        stage: VoiceTraceStage, sessionId: String?, requestId: String?, status: VoiceTraceStatus,
        endpoint: String?, httpStatus: Int?, processingPath: String?, model: String?,
        fallbackReason: String?, fallbackOrigin: String?, vocabularyCount: Int?,
        snippetCount: Int?, changed: Boolean?, errorCode: String? = null,
        asrFailure: AsrFailureDetails? = null
    ) = JSONObject().apply {
        put("timeUtc", Instant.now().toString())
        put("stage", stage.name)
        put("status", status.name)
        // formatId keeps an id only if it parses as a UUID.
        formatId("sessionId", sessionId); formatId("requestId", requestId)
        // Values outside the allow-list are left out rather than logged.
        endpoint?.takeIf(ENDPOINTS::contains)?.let { put("endpoint", it) }
        // Out-of-range codes such as 0 or 600 leave the key absent.
        httpStatus?.takeIf { it in 100..599 }?.let { put("httpStatus", it) }
        processingPath?.takeIf(PATHS::contains)?.let { put("processingPath", it) }
        model?.takeIf(IDENTIFIER::matches)?.let { put("model", it) }
        fallbackReason?.takeIf(ERROR_CODE::matches)?.let { put("fallbackReason", it) }
        fallbackOrigin?.takeIf { it == "CLIENT" || it == "SERVER" }?.let { put("fallbackOrigin", it) }
        // Negative counts are dropped.
        vocabularyCount?.takeIf { it >= 0 }?.let { put("vocabularyCount", it) }
        snippetCount?.takeIf { it >= 0 }?.let { put("snippetCount", it) }
        if (changed != null) put("finalDiffersFromAsr", changed)
        errorCode?.takeIf(ERROR_CODE::matches)?.let { put("errorCode", it) }
        asrFailure?.let { failure ->
            put("logicalRoute", failure.logicalRoute.name)
            put("failureStage", failure.failureStage.name)
            put("failureCategory", failure.failureCategory.name)
            put("exceptionClass", failure.exceptionClass.traceName)
            // This reuses the httpStatus key, so a valid failure status replaces the one put
            // earlier.
            failure.httpStatus?.takeIf { it in 100..599 }?.let { put("httpStatus", it) }
            failure.handshakeHttpStatus?.takeIf { it in 100..599 }
                ?.let { put("handshakeHttpStatus", it) }
            failure.websocketCloseCode?.takeIf { it in 1000..4999 }
                ?.let { put("websocketCloseCode", it) }
        }
    }.toString()

    private fun JSONObject.formatId(key: String, value: String?) {
        // Writes the canonical string from UUID.toString, so an uppercase id is stored in
        // lowercase.
        value?.let { runCatching { UUID.fromString(it).toString() }.getOrNull() }
            ?.let { put(key, it) }
    }

    @Synchronized
    fun latestReport(context: Context): String? {
        val file = File(context.applicationContext.filesDir, "diagnostics/voice-metadata.jsonl")
        // A file larger than the cap yields null instead of being read.
        if (!file.isFile || file.length() > MAX_BYTES) return null
        return runCatching { file.readText(Charsets.UTF_8) }.getOrNull()?.takeIf(String::isNotBlank)
    }

    @Synchronized
    fun clear(context: Context) {
        // check throws IllegalStateException when deletion fails, unlike record, which swallows
        // errors.
        File(context.applicationContext.filesDir, "diagnostics/voice-metadata.jsonl")
            .takeIf(File::exists)?.let { check(it.delete()) }
    }
}
