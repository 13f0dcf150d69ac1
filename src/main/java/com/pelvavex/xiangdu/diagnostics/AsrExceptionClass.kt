/*
 * Names the exception type recorded for an ASR failure, each with a fixed traceName string; NONE
 * is used when no exception exists, such as a WebSocket close.
 */
package com.pelvavex.xiangdu.diagnostics

enum class AsrExceptionClass(
    val traceName: String
) {
    NONE("None"),
    UNKNOWN_HOST("UnknownHostException"),
    CONNECT("ConnectException"),
    NO_ROUTE("NoRouteToHostException"),
    TLS("SSLException"),
    TIMEOUT("SocketTimeoutException"),
    PROTOCOL("ProtocolException"),
    GATEWAY("GatewayException"),
    OTHER("OtherException")
}
