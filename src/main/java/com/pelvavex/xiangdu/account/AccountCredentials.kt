/*
 * Abstracts reading, replacing and deleting the single stored refresh token.
 */
package com.pelvavex.xiangdu.account

internal interface AccountCredentials {
  fun readRefreshToken(): String?

  fun replaceRefreshToken(token: String)

  fun deleteRefreshToken()
}
