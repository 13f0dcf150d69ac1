/*
 * Turns a server order JSON object into an internal record, and keeps every field value out of
 * toString output.
 */
package com.pelvavex.xiangdu.purchase

import com.pelvavex.xiangdu.account.optionalString
import com.pelvavex.xiangdu.account.requiredString
import com.pelvavex.xiangdu.account.utcInstant

import java.time.Instant
import java.util.UUID

import org.json.JSONObject

internal class ServerOrder(
    val id: UUID,
    val plan: String,
    val billingCycle: String,
    val amountFen: Long,
    val currency: String,
    val status: String,
    val expiresAt: Instant,
    val membershipApplied: Boolean,
    val purchaseKind: String = "STANDARD",
) {
    /**
     * Prints no field, so logging an order never shows its id, amount or status.
     */
    override fun toString(): String = "ServerOrder([REDACTED])"

    companion object {
        /**
         * getLong and getBoolean throw JSONException when amountFen or membershipApplied is
         * missing, and UUID.fromString throws on a malformed orderId; an absent purchaseKind
         * becomes STANDARD.
         */
        fun fromJson(json: JSONObject): ServerOrder = ServerOrder(
            id = UUID.fromString(json.requiredString("orderId")),
            plan = json.requiredString("plan"),
            billingCycle = json.requiredString("billingCycle"),
            amountFen = json.getLong("amountFen"),
            currency = json.requiredString("currency"),
            status = json.requiredString("status"),
            expiresAt = json.utcInstant("expiresAt"),
            membershipApplied = json.getBoolean("membershipApplied"),
            purchaseKind = json.optionalString("purchaseKind") ?: "STANDARD",
        )
    }
}
