/*
 * Holds account auth and login status, the signed-in user, an error code and a login expiry as one
 * immutable value, and turns it into a JSON object.
 */
package com.pelvavex.xiangdu.account

import java.time.Instant

import org.json.JSONObject

data class AccountState(
    val authState: AccountAuthState = AccountAuthState.RESTORING,
    val loginState: AccountLoginState = AccountLoginState.IDLE,
    val user: AccountUserState? = null,
    val errorCode: String? = null,
    val loginExpiresAt: Instant? = null,
) {
    /**
     * Enums are written by name, and each null field becomes JSONObject.NULL rather than being
     * left out, so every key is always present; the expiry is written as Instant.toString text.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("authState", authState.name)
        .put("loginState", loginState.name)
        .put("errorCode", errorCode ?: JSONObject.NULL)
        .put("loginExpiresAt", loginExpiresAt?.toString() ?: JSONObject.NULL)
        .put(
            "user",
            user?.let {
                JSONObject()
                    .put("displayName", it.displayName ?: JSONObject.NULL)
                    .put("avatarDataUrl", it.avatarDataUrl ?: JSONObject.NULL)
                    .put("providerLabel", it.providerLabel)
            } ?: JSONObject.NULL,
        )
}
