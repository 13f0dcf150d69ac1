/*
 * Groups an ASR failure's route, stage, category and exception class with optional HTTP status,
 * handshake status and WebSocket close code.
 */
package com.pelvavex.xiangdu.diagnostics

data class AsrFailureDetails(
    val logicalRoute: AsrLogicalRoute,
    val failureStage: AsrFailureStage,
    val failureCategory: AsrFailureCategory,
    val exceptionClass: AsrExceptionClass,
    val httpStatus: Int? = null,
    val handshakeHttpStatus: Int? = null,
    val websocketCloseCode: Int? = null,
)
