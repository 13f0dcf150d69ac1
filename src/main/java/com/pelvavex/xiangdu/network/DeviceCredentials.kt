/*
 * Reads, replaces or deletes a stored refresh token; reading may return null.
 */
package com.pelvavex.xiangdu.network

internal interface DeviceCredentials {
  fun readRefreshToken(): String?
  fun replaceRefreshToken(token: String)
  fun deleteRefreshToken()
}
