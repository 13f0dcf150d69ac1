/*
 * Declares the suspending calls that fetch the plan catalog and a token's membership and usage.
 */
package com.pelvavex.xiangdu.membership

import org.json.JSONException

interface CommercialApi {
    @Throws(JSONException::class)
    suspend fun plans(): List<MembershipPlan>
    suspend fun membership(token: String): MembershipContract
    suspend fun usage(token: String): UsageContract
}
