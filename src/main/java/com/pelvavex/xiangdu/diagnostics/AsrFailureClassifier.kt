/*
 * Turns ASR failures into AsrFailureDetails records carrying route, stage, category and exception
 * class, whether the failure arrives as a thrown exception, a server error code or a WebSocket
 * close code. fromThrowable chooses the category in priority order: network exception types first,
 * then the gateway's string code, then an HTTP status, then a fallback based on the stage.
 * fromServerError wraps its code in a GatewayException and reuses that path, while
 * fromWebSocketClose builds its record directly. The object keeps no state.
 */
package com.pelvavex.xiangdu.diagnostics

import com.pelvavex.xiangdu.network.GatewayException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.ProtocolException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

object AsrFailureClassifier {
    fun fromThrowable(
        route: AsrLogicalRoute,
        stage: AsrFailureStage,
        error: Throwable,
        handshakeHttpStatus: Int? = null
    ): AsrFailureDetails {
        // Only a GatewayException carries its own status. That status wins over
        // handshakeHttpStatus in the status lookup, and it is the only status stored as
        // httpStatus.
        val gatewayHttpStatus = (error as? GatewayException)?.httpStatus
        // The first matching branch wins, and a non-null server-code match stops the chain. For
        // example, GatewayException("UPSTREAM_FAILED") with status 502 yields OTHER rather than
        // HTTP_5XX, while an unlisted code with status 502 falls through to HTTP_5XX.
        val category = when {
            error is UnknownHostException -> AsrFailureCategory.DNS
            error is SSLException -> AsrFailureCategory.TLS
            error is SocketTimeoutException -> AsrFailureCategory.TIMEOUT
            error is ConnectException || error is NoRouteToHostException ->
                AsrFailureCategory.CONNECT
            error is GatewayException ->
                categoryForServerCode(error.code)
                    ?: categoryForHttpStatus(gatewayHttpStatus ?: handshakeHttpStatus)
                    ?: categoryForStage(stage)
            else ->
                categoryForHttpStatus(gatewayHttpStatus ?: handshakeHttpStatus)
                    ?: categoryForStage(stage)
        }
        return AsrFailureDetails(
            logicalRoute = route,
            failureStage = stage,
            failureCategory = category,
            exceptionClass = exceptionClass(error),
            httpStatus = gatewayHttpStatus,
            handshakeHttpStatus = handshakeHttpStatus
        )
    }

    /**
     * Route and stage are fixed at ASR_STREAM and WS_SERVER_ERROR. A code missing from the
     * server-code table falls to the status lookup and then to OTHER, because this stage has no
     * entry of its own in categoryForStage.
     */
    fun fromServerError(code: String): AsrFailureDetails =
        fromThrowable(
            route = AsrLogicalRoute.ASR_STREAM,
            stage = AsrFailureStage.WS_SERVER_ERROR,
            error = GatewayException(code)
        )

    /**
     * No exception is involved, so the exception class is NONE. The category is WS_CLOSED whatever
     * the close code, and the code is kept unchanged for diagnostics.
     */
    fun fromWebSocketClose(code: Int): AsrFailureDetails =
        AsrFailureDetails(
            logicalRoute = AsrLogicalRoute.ASR_STREAM,
            failureStage = AsrFailureStage.WS_CLOSED,
            failureCategory = AsrFailureCategory.WS_CLOSED,
            exceptionClass = AsrExceptionClass.NONE,
            websocketCloseCode = code
        )

    /**
     * Matching is exact and case-sensitive, and some entries are lowercase phrases rather than
     * upper-case codes. Anything unlisted returns null so that fromThrowable can fall back to
     * status and stage.
     */
    private fun categoryForServerCode(code: String): AsrFailureCategory? =
        when (code) {
            "NETWORK_DNS_FAILED" -> AsrFailureCategory.DNS
            "NETWORK_CONNECTION_FAILED" -> AsrFailureCategory.CONNECT
            "NETWORK_TLS_FAILED" -> AsrFailureCategory.TLS
            "NETWORK_TIMEOUT", "ASR_STREAM_TIMEOUT" -> AsrFailureCategory.TIMEOUT
            "HTTP_401" -> AsrFailureCategory.HTTP_401
            "HTTP_403" -> AsrFailureCategory.HTTP_403
            "HTTP_404" -> AsrFailureCategory.HTTP_404
            "HTTP_429" -> AsrFailureCategory.HTTP_429
            "FREE_AUDIO_QUOTA_EXHAUSTED", "MANAGED_AUDIO_QUOTA_EXHAUSTED", "MANAGED_TEXT_QUOTA_EXHAUSTED" ->
                AsrFailureCategory.QUOTA_EXHAUSTED
            "ASR_MODEL_INVALID", "ASR_MODEL_UNSUPPORTED", "model is not allowed",
            "history transcription model is not supported" -> AsrFailureCategory.INVALID_CONFIG
            "PROVIDER_UNAVAILABLE", "UPSTREAM_UNAVAILABLE", "upstream authentication failed" ->
                AsrFailureCategory.PROVIDER_UNAVAILABLE
            "ASR_INVALID_RESPONSE", "ASR_EMPTY", "INVALID_PROVIDER_RESPONSE" ->
                AsrFailureCategory.INVALID_RESPONSE
            "UPSTREAM_FAILED" -> AsrFailureCategory.OTHER
            else -> null
        }

    private fun categoryForHttpStatus(status: Int?): AsrFailureCategory? =
        when (status) {
            // The specific codes come before the ranges because the first match wins. For example,
            // 404 gives HTTP_404, 418 gives HTTP_4XX, and 302 or null gives null.
            401 -> AsrFailureCategory.HTTP_401
            403 -> AsrFailureCategory.HTTP_403
            404 -> AsrFailureCategory.HTTP_404
            429 -> AsrFailureCategory.HTTP_429
            in 400..499 -> AsrFailureCategory.HTTP_4XX
            in 500..599 -> AsrFailureCategory.HTTP_5XX
            else -> null
        }

    private fun categoryForStage(stage: AsrFailureStage): AsrFailureCategory =
        when (stage) {
            // Consulted only after the type, server-code and status checks have all failed to
            // match.
            AsrFailureStage.WS_HANDSHAKE -> AsrFailureCategory.WS_HANDSHAKE
            AsrFailureStage.WS_CLOSED,
            AsrFailureStage.WS_TRANSPORT,
            AsrFailureStage.WS_START -> AsrFailureCategory.WS_CLOSED
            else -> AsrFailureCategory.OTHER
        }

    /**
     * Records the exception type separately from the category. A GatewayException with code
     * "NETWORK_TLS_FAILED" gets category TLS but class GATEWAY. A ProtocolException gets class
     * PROTOCOL, but its category comes only from the status or the stage.
     */
    private fun exceptionClass(error: Throwable): AsrExceptionClass =
        when (error) {
            is UnknownHostException -> AsrExceptionClass.UNKNOWN_HOST
            is ConnectException -> AsrExceptionClass.CONNECT
            is NoRouteToHostException -> AsrExceptionClass.NO_ROUTE
            is SSLException -> AsrExceptionClass.TLS
            is SocketTimeoutException -> AsrExceptionClass.TIMEOUT
            is ProtocolException -> AsrExceptionClass.PROTOCOL
            is GatewayException -> AsrExceptionClass.GATEWAY
            else -> AsrExceptionClass.OTHER
        }
}
