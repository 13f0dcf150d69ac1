/*
 * Forwards voice-pipeline stage events to ProductionVoiceTrace and maps thrown errors to trace
 * status values. formatLine renders one event as a timestamped line of space-separated key=value
 * fields, dropping any value that fails validation. clear deletes a trace file under the app's
 * files directory, and record and clear are both synchronized on this object.
 */
package com.pelvavex.xiangdu.diagnostics

import android.content.Context
import com.pelvavex.xiangdu.network.GatewayException
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.time.Instant
import java.util.UUID

object DebugVoiceTrace {
    private const val FILE_NAME = "voice-pipeline.txt"
    private const val MAX_BYTES = 16 * 1024L

    /**
     * Passes the stage, status, both identifiers, error code and ASR failure details on to
     * ProductionVoiceTrace.record.
     */
    @Synchronized
    fun record(
        context: Context,
        stage: VoiceTraceStage,
        status: VoiceTraceStatus = VoiceTraceStatus.OK,
        sessionId: String? = null,
        requestId: String? = null,
        editorGeneration: Long? = null,
        latencyMs: Long? = null,
        asrFailure: AsrFailureDetails? = null,
        errorCode: String? = null,
    ) {
        ProductionVoiceTrace.record(
            context = context,
            stage = stage,
            sessionId = sessionId,
            requestId = requestId,
            status = status,
            errorCode = errorCode,
            asrFailure = asrFailure,
        )
    }

    /**
     * Builds one newline-terminated line: for example, status OK with latencyMs 120 and no other
     * values gives "<instant> <STAGE> status=OK latency_ms=120".
     */
    internal fun formatLine(
        stage: VoiceTraceStage,
        status: VoiceTraceStatus,
        sessionId: String?,
        requestId: String?,
        editorGeneration: Long?,
        latencyMs: Long?,
        asrFailure: AsrFailureDetails? = null,
    ): String = buildString {
        append(Instant.now()).append(' ')
        append(stage.name).append(" status=").append(status.name)
        // Identifiers that do not parse as UUIDs are left out entirely, so free text passed as an
        // ID never reaches the line.
        sessionId?.validUuid()?.let { append(" session_id=").append(it) }
        requestId?.validUuid()?.let { append(" request_id=").append(it) }
        // Negative values are omitted, so latencyMs = -1 adds nothing.
        editorGeneration?.takeIf { it >= 0L }?.let { append(" editor_generation=").append(it) }
        latencyMs?.takeIf { it >= 0L }?.let { append(" latency_ms=").append(it) }
        asrFailure?.let { failure ->
            append(" logical_route=").append(failure.logicalRoute.name)
            append(" failure_stage=").append(failure.failureStage.name)
            append(" exception_class=").append(failure.exceptionClass.traceName)
            append(" failure_category=").append(failure.failureCategory.name)
            // Only codes in 100..599 are written; 0 or 700 is skipped, as are close codes outside
            // 1000..4999 below.
            failure.httpStatus?.takeIf { it in 100..599 }?.let {
                append(" http_status=").append(it)
            }
            failure.handshakeHttpStatus?.takeIf { it in 100..599 }?.let {
                append(" handshake_http_status=").append(it)
            }
            failure.websocketCloseCode?.takeIf { it in 1_000..4_999 }?.let {
                append(" websocket_close_code=").append(it)
            }
        }
        append('\n')
    }

    /**
     * Branch order decides the result. A GatewayException with httpStatus 403 hits AUTH before the
     * 400..499 branch, and code "HTTP_429" falls to HTTP_4XX. SocketTimeoutException is tested
     * before the IOException branch that also covers it, so timeouts report TIMEOUT and not
     * NETWORK.
     */
    fun statusFor(error: Throwable): VoiceTraceStatus = when {
        error is SocketTimeoutException -> VoiceTraceStatus.TIMEOUT
        error is GatewayException &&
            (error.httpStatus == 404 || error.code == "HTTP_404") -> VoiceTraceStatus.HTTP_404
        error is GatewayException &&
            (error.httpStatus == 401 || error.httpStatus == 403 ||
                error.code in setOf("HTTP_401", "HTTP_403")) -> VoiceTraceStatus.AUTH
        error is GatewayException &&
            (error.httpStatus in 400..499 || error.code.startsWith("HTTP_4")) ->
                VoiceTraceStatus.HTTP_4XX
        error is GatewayException &&
            (error.httpStatus in 500..599 || error.code.startsWith("HTTP_5")) ->
                VoiceTraceStatus.HTTP_5XX
        error is GatewayException && error.code.contains("AUTH") -> VoiceTraceStatus.AUTH
        error is GatewayException && error.code.contains("INVALID") ->
            VoiceTraceStatus.INVALID_RESPONSE
        error is IOException -> VoiceTraceStatus.NETWORK
        else -> VoiceTraceStatus.OTHER
    }

    /**
     * Returns the canonical string from UUID.toString, or null when parsing throws.
     */
    private fun String.validUuid(): String? = runCatching {
        UUID.fromString(this).toString()
    }.getOrNull()

    private fun traceFile(context: Context): File =
        File(context.applicationContext.filesDir, "diagnostics/$FILE_NAME")

    /**
     * A missing file counts as cleared; a failed delete throws IllegalStateException through
     * check.
     */
    @Synchronized
    fun clear(context: Context) {
        val file = traceFile(context)
        if (file.exists()) check(file.delete())
    }

    fun latestReport(context: Context): String? = null
}
