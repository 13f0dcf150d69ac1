/*
 * Parses one catalog entry into a plan code, a display name, an integer version and the
 * entitlements it grants.
 */
package com.pelvavex.xiangdu.membership

import com.pelvavex.xiangdu.account.requiredString

import org.json.JSONObject

data class MembershipPlan(
    val code: String,
    val name: String,
    val version: Int,
    val entitlements: MembershipEntitlements,
) {
    companion object {
        fun fromJson(json: JSONObject): MembershipPlan = MembershipPlan(
            json.requiredString("code"),
            json.requiredString("name"),
            json.getInt("version"),
            MembershipEntitlements.fromJson(json.getJSONObject("entitlements")),
        )
    }
}
