/*
 * Maps HTTP error bodies, WebSocket failures and thrown exceptions to a `GatewayException` with a
 * short uppercase code. Server-supplied codes pass through `safeCode` first; when a code is
 * rejected, the HTTP status or a fixed fallback code is used instead. `isAdmissionFailure` sorts
 * codes into quota, entitlement and account rejections. `withAudioContext` renames the audio quota
 * code when the session uses free audio.
 */
package com.pelvavex.xiangdu.network

import com.pelvavex.xiangdu.account.AccountApiError
import com.pelvavex.xiangdu.audio.PcmBacklogFullException
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import okhttp3.Response
import org.json.JSONObject

object GatewayFailure {
    /**
     * The whole string must match the pattern. For example, "HTTP_429" passes, while "quota
     * exhausted" or an empty string gives null.
     */
    fun safeCode(value: String?): String? {
        return value?.takeIf { identifier.matches(it) }
    }
    private val identifier = Regex("[A-Z][A-Z0-9_]{0,63}")
    /**
     * These are the codes that `isAdmissionFailure` reports as true.
     */
    private val admissionCodes = setOf(
        "MANAGED_AUDIO_QUOTA_EXHAUSTED",
        "FREE_AUDIO_QUOTA_EXHAUSTED",
        "MANAGED_TEXT_QUOTA_EXHAUSTED",
        "MEMBERSHIP_NOT_ACTIVE",
        "ENTITLEMENT_NOT_AVAILABLE",
        "MANAGED_TEXT_NOT_ENTITLED",
        "ACCOUNT_REQUIRED",
        "ACCOUNT_DEVICE_MISMATCH",
        "ACCOUNT_UNAUTHORIZED",
        "ACCOUNT_SESSION_EXPIRED",
        "ACCOUNT_SESSION_REVOKED",
        "ACCOUNT_REFRESH_INVALID",
        "ACCOUNT_REFRESH_REUSED",
        "ACCOUNT_DISABLED",
        "DEVICE_AUTH_INVALID",
        "HTTP_401",
        "HTTP_403",
        "HTTP_429",
    )

    fun fromResponse(status: Int, body: String): GatewayException {
        // A body that is not valid JSON gives null, so the code becomes `HTTP_<status>`.
        val parsed = runCatching { JSONObject(body) }.getOrNull()
        val nested = parsed?.optJSONObject("error")
        // When an `error` object is present, its `code` wins. If that object has no `code`,
        // `optString` returns "", and `safeCode` then yields `HTTP_<status>`.
        val gatewayCode = safeCode(nested?.optString("code") ?: parsed?.optString("error"))
        return GatewayException(
            code = gatewayCode ?: "HTTP_$status",
            httpStatus = status,
        )
    }

    fun fromWebSocketFailure(error: Throwable, response: Response?, freeAudio: Boolean): GatewayException {
        // With no response, the failure happened at transport level, so the code comes from the
        // exception type.
        if (response == null) return GatewayException(codeFor(error), cause = error)
        val status = response.code
        // `peekBody` reads up to 8192 bytes without consuming the response body; if reading fails,
        // an empty body is used.
        val body = runCatching { response.peekBody(8192).string() }.getOrDefault("")
        val failure = fromResponse(status, body)
        return withAudioContext(
            GatewayException(failure.code, httpStatus = response.code, cause = error),
            freeAudio,
        )
    }

    /**
     * The order of these branches matters. `UnknownHostException`, `SSLException`,
     * `SocketTimeoutException` and `ConnectException` are all `IOException` subtypes, so they must
     * be tested before the general `IOException` branch.
     */
    fun codeFor(error: Throwable): String = when (error) {
        is PcmBacklogFullException -> "ASR_BACKLOG_FULL"
        is GatewayException -> safeCode(error.code) ?: "VOICE_SERVICE_UNAVAILABLE"
        is AccountApiError -> safeCode(error.code) ?: "ACCOUNT_UNAVAILABLE"
        is UnknownHostException -> "NETWORK_DNS_FAILED"
        is SSLException -> "NETWORK_TLS_FAILED"
        is SocketTimeoutException -> "NETWORK_TIMEOUT"
        is ConnectException, is NoRouteToHostException -> "NETWORK_CONNECTION_FAILED"
        is IOException -> "NETWORK_CONNECTION_FAILED"
        else -> "DICTATION_FAILED"
    }

    /**
     * For example, `GatewayException("HTTP_429")` gives true, while a `SocketTimeoutException`
     * gives `NETWORK_TIMEOUT` and so false.
     */
    fun isAdmissionFailure(error: Throwable): Boolean = codeFor(error) in admissionCodes

    fun withAudioContext(error: GatewayException, freeAudio: Boolean): GatewayException =
        if (freeAudio && error.code == "MANAGED_AUDIO_QUOTA_EXHAUSTED") {
            GatewayException("FREE_AUDIO_QUOTA_EXHAUSTED", httpStatus = error.httpStatus, cause = error)
        } else error
}
