/*
 * Lists the categories an ASR failure is sorted into, covering network faults, HTTP statuses and
 * gateway outcomes.
 */
package com.pelvavex.xiangdu.diagnostics

enum class AsrFailureCategory {
    DNS,
    CONNECT,
    TLS,
    HTTP_401,
    HTTP_403,
    HTTP_404,
    HTTP_429,
    HTTP_4XX,
    HTTP_5XX,
    QUOTA_EXHAUSTED,
    WS_HANDSHAKE,
    WS_CLOSED,
    TIMEOUT,
    INVALID_CONFIG,
    PROVIDER_UNAVAILABLE,
    INVALID_RESPONSE,
    OTHER
}
