/*
 * Parses a device token pair and its expiry from a JSON response and holds them.
 */
package com.pelvavex.xiangdu.network

import com.pelvavex.xiangdu.account.requiredString
import org.json.JSONObject

internal class DeviceTokens(
  val accessToken: String,
  val refreshToken: String,
  val expiresIn: Long,
) {
  /**
   * Keeps the token values out of logs.
   */
  override fun toString(): String = "DeviceTokens([REDACTED])"

  companion object {
    /**
     * Any failure becomes an AUTHENTICATION DeviceAuthError, for example a missing or negative
     * expires_in, or a value such as 3.5 that is neither Int nor Long.
     */
    fun fromJson(json: JSONObject): DeviceTokens = try {
      val expiresIn = when (val value = json.get("expires_in")) {
        is Int -> value.toLong()
        is Long -> value
        else -> throw IllegalArgumentException()
      }
      // Keeps the value small enough to be converted to milliseconds without overflow
      require(expiresIn in 0..Long.MAX_VALUE / 1_000)
      DeviceTokens(json.requiredString("access_token"), json.requiredString("refresh_token"), expiresIn)
    } catch (exception: Exception) {
      throw DeviceAuthError(DeviceFailureKind.AUTHENTICATION)
    }
  }
}
