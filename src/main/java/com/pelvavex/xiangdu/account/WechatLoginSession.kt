/*
 * Holds a WeChat login session read from a JSON object with keys loginSessionId, authorizationUrl
 * and expiresAt; toString returns a fixed masked string so no field reaches logs.
 */
package com.pelvavex.xiangdu.account

import java.time.Instant

import org.json.JSONObject

internal class WechatLoginSession(
    val id: String,
    val authorizationUrl: String,
    val expiresAt: Instant,
) {
    override fun toString(): String = "WechatLoginSession([REDACTED])"

    companion object {
        fun fromJson(json: JSONObject): WechatLoginSession =
            WechatLoginSession(
                id = json.requiredString("loginSessionId"),
                authorizationUrl = json.requiredString("authorizationUrl"),
                expiresAt = json.utcInstant("expiresAt"),
            )
    }
}
