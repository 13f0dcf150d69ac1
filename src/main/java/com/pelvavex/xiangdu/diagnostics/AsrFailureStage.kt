/*
 * Lists the point where an ASR request failed, split into WebSocket and HTTP steps.
 */
package com.pelvavex.xiangdu.diagnostics

enum class AsrFailureStage {
    WS_DEVICE_AUTH,
    WS_HANDSHAKE,
    WS_START,
    WS_SERVER_ERROR,
    WS_CLOSED,
    WS_TRANSPORT,
    HTTP_DEVICE_AUTH,
    HTTP_CONNECT,
    HTTP_UPLOAD,
    HTTP_RESPONSE,
    HTTP_PARSE,
}
