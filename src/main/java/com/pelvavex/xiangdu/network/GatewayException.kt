/*
 * Carries a short failure code, which is also the default message, plus an optional HTTP status.
 */
package com.pelvavex.xiangdu.network

class GatewayException(
    val code: String,
    message: String = code,
    val httpStatus: Int? = null,
    cause: Throwable? = null,
) : Exception(message, cause)
