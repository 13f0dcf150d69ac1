/*
 * Describes usage for one period: start and end instants are read with utcInstant, and managed
 * audio milliseconds and managed text request counts are parsed as QuantityUsage from a nested
 * "usage" object.
 */
package com.pelvavex.xiangdu.membership

import com.pelvavex.xiangdu.account.utcInstant
import java.time.Instant
import org.json.JSONObject

data class UsageContract(
    val periodStart: Instant,
    val periodEnd: Instant,
    val managedAudioMs: QuantityUsage,
    val managedTextRequests: QuantityUsage
) {
    companion object {
        fun fromJson(json: JSONObject): UsageContract {
            // getJSONObject throws if "usage" or either quantity object is missing, so the whole
            // parse fails instead of returning partial usage.
            val usage = json.getJSONObject("usage")
            return UsageContract(
                json.utcInstant("periodStart"),
                json.utcInstant("periodEnd"),
                QuantityUsage.fromJson(usage.getJSONObject("managedAudioMs")),
                QuantityUsage.fromJson(usage.getJSONObject("managedTextRequests"))
            )
        }
    }
}
