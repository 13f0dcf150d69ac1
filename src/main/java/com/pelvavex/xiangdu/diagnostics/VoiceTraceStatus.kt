/*
 * Outcome labels for a trace entry, stored by name under status.
 */
package com.pelvavex.xiangdu.diagnostics

enum class VoiceTraceStatus {
    OK, HTTP_404, HTTP_4XX, HTTP_5XX, TIMEOUT, NETWORK, AUTH, INVALID_RESPONSE,
    SESSION_STALE, DELIVERY_REJECTED, OTHER
}
