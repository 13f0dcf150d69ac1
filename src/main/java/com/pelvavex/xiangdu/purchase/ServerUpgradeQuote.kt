/*
 * Parses a server upgrade quote from JSON, keeping an optional quote id beside an UpgradeQuote
 * value built from the same object.
 */
package com.pelvavex.xiangdu.purchase

import com.pelvavex.xiangdu.account.optionalString
import com.pelvavex.xiangdu.account.requiredString
import com.pelvavex.xiangdu.account.utcInstant

import java.util.UUID

import org.json.JSONObject

/**
 * id is null when the response has no quoteId; view holds the prices and flags.
 */
internal class ServerUpgradeQuote(
    val id: UUID?,
    val view: UpgradeQuote,
) {
    companion object {
        /**
         * Every key except quoteId is read unconditionally, so a missing numeric or boolean key
         * throws JSONException; a quoteId that is present but malformed makes UUID.fromString
         * throw.
         */
        fun fromJson(json: JSONObject): ServerUpgradeQuote = ServerUpgradeQuote(
            id = json.optionalString("quoteId")?.let(UUID::fromString),
            view = UpgradeQuote(
                fromPlan = json.requiredString("fromPlan"),
                toPlan = json.requiredString("toPlan"),
                billingCycle = json.requiredString("billingCycle"),
                targetFullPriceFen = json.getLong("targetFullPriceFen"),
                unusedSourceCreditFen = json.getLong("unusedSourceCreditFen"),
                amountFen = json.getLong("amountFen"),
                currency = json.requiredString("currency"),
                effectiveImmediately = json.getBoolean("effectiveImmediately"),
                newCycle = json.getBoolean("newCycle"),
                quoteExpiresAt = json.utcInstant("quoteExpiresAt"),
            ),
        )
    }
}
