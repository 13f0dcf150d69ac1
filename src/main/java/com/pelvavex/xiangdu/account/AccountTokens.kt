/*
 * Parses access and refresh tokens, the access expiry and the user from a JSON object, and keeps
 * all of them out of toString.
 */
package com.pelvavex.xiangdu.account

import java.time.Instant

import org.json.JSONObject

class AccountTokens(
    val accessToken: String,
    val refreshToken: String,
    val accessExpiresAt: Instant,
    val user: AccountUser,
) {
    companion object {
        /**
         * A missing user object makes getJSONObject throw JSONException instead of producing a
         * token set without a user.
         */
        fun fromJson(json: JSONObject): AccountTokens = AccountTokens(
            accessToken = json.requiredString("accessToken"),
            refreshToken = json.requiredString("refreshToken"),
            accessExpiresAt = json.utcInstant("accessExpiresAt"),
            user = AccountUser.fromJson(json.getJSONObject("user")),
        )
    }

    /**
     * Redacted so token values never show up in logs or string templates.
     */
    override fun toString(): String = "AccountTokens([REDACTED])"
}
