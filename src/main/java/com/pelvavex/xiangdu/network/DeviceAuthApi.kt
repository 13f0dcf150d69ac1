/*
 * Suspending calls that get device tokens, either by registering or by exchanging a refresh token.
 */
package com.pelvavex.xiangdu.network

import org.json.JSONException

internal interface DeviceAuthApi {
  @Throws(JSONException::class)
  suspend fun register(): DeviceTokens

  @Throws(JSONException::class)
  suspend fun refresh(refreshToken: String): DeviceTokens
}
