/*
 * Models a member's plan, status and billing period, and converts it to and from JSON with the
 * entitlements nested as their own object.
 */
package com.pelvavex.xiangdu.membership

import com.pelvavex.xiangdu.account.requiredString
import com.pelvavex.xiangdu.account.utcInstant

import java.time.Instant

import org.json.JSONObject

data class MembershipContract(
    val plan: String,
    val status: String,
    val periodStart: Instant,
    val periodEnd: Instant,
    val paidThrough: Instant?,
    val entitlements: MembershipEntitlements,
) {
    /**
     * Instants are written in ISO-8601 form through toString. A missing paidThrough becomes JSON
     * null, so the key is always present.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("plan", plan)
        .put("status", status)
        .put("periodStart", periodStart.toString())
        .put("periodEnd", periodEnd.toString())
        .put("paidThrough", paidThrough?.toString() ?: JSONObject.NULL)
        .put("entitlements", entitlements.toJson())

    companion object {
        fun fromJson(json: JSONObject): MembershipContract = MembershipContract(
            json.requiredString("plan"),
            json.requiredString("status"),
            json.utcInstant("periodStart"),
            json.utcInstant("periodEnd"),
            if (!json.has("paidThrough") || json.isNull("paidThrough")) null else json.utcInstant("paidThrough"),
            MembershipEntitlements.fromJson(json.getJSONObject("entitlements")),
        )
    }
}
