/*
 * Declares the suspend account-service calls. Five calls have default bodies that throw
 * AccountApiError with the unavailable code, and avatarDataUrl defaults to null. An implementation
 * therefore must supply only refresh, me and logout.
 */
package com.pelvavex.xiangdu.account

internal interface AccountApi {
  suspend fun createLogin(deviceToken: String): WechatLoginSession = throw AccountApiError()

  suspend fun pollLogin(deviceToken: String, id: String): WechatLoginStatus = throw AccountApiError()

  suspend fun exchange(deviceToken: String, exchangeCode: String): AccountTokens = throw AccountApiError()

  suspend fun nativeWechatExchange(deviceToken: String, code: String): AccountTokens =
      throw AccountApiError()

  suspend fun refresh(deviceToken: String, refreshToken: String): AccountTokens

  suspend fun me(accessToken: String): AccountUser

  suspend fun avatarDataUrl(url: String?): String? = null

  suspend fun logout(accessToken: String)

  suspend fun logoutAll(accessToken: String): Unit = throw AccountApiError()
}
