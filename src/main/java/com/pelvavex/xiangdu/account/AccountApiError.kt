/*
 * Carries an account-service error code as the exception message. It marks the error terminal when
 * the code is in a fixed set of authorization and session codes.
 */
package com.pelvavex.xiangdu.account

import org.json.JSONObject

internal open class AccountApiError(val code: String = UNAVAILABLE) : Exception(code) {
  val terminal: Boolean
    get() = code in TERMINAL

  companion object {
    const val UNAVAILABLE = "ACCOUNT_SERVICE_UNAVAILABLE"
    val TERMINAL = setOf(
      "ACCOUNT_UNAUTHORIZED",
      "ACCOUNT_SESSION_EXPIRED",
      "ACCOUNT_SESSION_REVOKED",
      "ACCOUNT_REFRESH_INVALID",
      "ACCOUNT_REFRESH_REUSED",
      "ACCOUNT_DISABLED",
    )

    /**
     * Takes error.code from the JSON body. If the body is not JSON, lacks that field or holds a
     * non-string, it falls back on status: 401 gives ACCOUNT_UNAUTHORIZED, which is terminal, and
     * anything else, such as 503 with an HTML body, gives the non-terminal unavailable code.
     */
    fun fromResponse(status: Int, text: String): AccountApiError {
      val code = try {
        JSONObject(text).getJSONObject("error").requiredString("code")
      } catch (error: Exception) {
        if (status == 401) "ACCOUNT_UNAUTHORIZED" else UNAVAILABLE
      }
      return AccountApiError(code)
    }
  }
}
