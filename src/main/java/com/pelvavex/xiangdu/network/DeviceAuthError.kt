/*
 * An exception whose message is the name of its failure kind, optionally keeping the underlying
 * request failure.
 */
package com.pelvavex.xiangdu.network

internal class DeviceAuthError(
  val kind: DeviceFailureKind,
  internal val requestFailure: Throwable? = null,
) : Exception(kind.name) {
  companion object {
    /**
     * Status 401 or 403 gives AUTHENTICATION and 429 gives RATE_LIMITED; any other status, such as
     * 500, gives UNAVAILABLE.
     */
    fun fromHttp(status: Int, requestFailure: Throwable? = null): DeviceAuthError =
      DeviceAuthError(
        when (status) {
          401, 403 -> DeviceFailureKind.AUTHENTICATION
          429 -> DeviceFailureKind.RATE_LIMITED
          else -> DeviceFailureKind.UNAVAILABLE
        },
        requestFailure,
      )
  }
}
