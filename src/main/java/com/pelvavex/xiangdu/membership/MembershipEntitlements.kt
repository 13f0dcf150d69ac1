/*
 * Holds the monthly managed-audio allowance in milliseconds, which may be null, and a managed-text
 * flag, with JSON conversion both ways.
 */
package com.pelvavex.xiangdu.membership

import org.json.JSONObject

data class MembershipEntitlements(val managedAudioMsMonthly: Long?, val managedTextAccess: Boolean) {
    fun toJson(): JSONObject = JSONObject().put("managedAudioMsMonthly", managedAudioMsMonthly ?: JSONObject.NULL).put("managedTextAccess", managedTextAccess)

    companion object {
        fun fromJson(json: JSONObject): MembershipEntitlements = MembershipEntitlements(
            if (!json.has("managedAudioMsMonthly") || json.isNull("managedAudioMsMonthly")) null
            else when (val value = json.get("managedAudioMsMonthly")) {
                is Int -> value.toLong()
                is Long -> value
                else -> throw IllegalArgumentException("Invalid managedAudioMsMonthly")
            },
            json.get("managedTextAccess") as? Boolean ?: throw IllegalArgumentException("Invalid managedTextAccess"),
        )
    }
}
