/*
 * Parses a WeChat login status reply from JSON, where status is read as required and exchangeCode
 * and errorCode as optional, so either may be null.
 */
package com.pelvavex.xiangdu.account

import org.json.JSONObject

internal class WechatLoginStatus(
    val status: String,
    val exchangeCode: String?,
    val errorCode: String?,
) {
    override fun toString(): String = "WechatLoginStatus([REDACTED])"

    companion object {
        fun fromJson(json: JSONObject): WechatLoginStatus =
            WechatLoginStatus(
                status = json.requiredString("status"),
                exchangeCode = json.optionalString("exchangeCode"),
                errorCode = json.optionalString("errorCode"),
            )
    }
}
