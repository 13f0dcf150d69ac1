/*
 * Adapts membership and purchase calls to JSON requests on the account gateway, turning each
 * response into a contract object through that type's fromJson. Every method makes one request
 * through the shared http client and keeps no state of its own. Plan and price lookups send no
 * token, and every other call needs the user's token. The upgrade path runs upgradeQuote first,
 * then upgradeOrder with the returned quote id, then nativePayment for the resulting order id.
 */
package com.pelvavex.xiangdu.membership

import com.pelvavex.xiangdu.account.AccountGatewayApi
import com.pelvavex.xiangdu.purchase.NativePayment
import com.pelvavex.xiangdu.purchase.PriceCatalog
import com.pelvavex.xiangdu.purchase.PurchaseApi
import com.pelvavex.xiangdu.purchase.ServerOrder
import com.pelvavex.xiangdu.purchase.ServerUpgradeQuote
import java.util.UUID
import org.json.JSONObject

internal class CommercialGatewayApi(private val http: AccountGatewayApi) : CommercialApi, PurchaseApi {
    override suspend fun plans(): List<MembershipPlan> {
        // Plans are read from the "plans" array. The list is built by index, so plans keep the
        // server's order, and an empty array gives an empty list.
        val items = http.contractJson("GET", "/v1/plans").getJSONArray("plans")
        return List(items.length()) { index -> MembershipPlan.fromJson(items.getJSONObject(index)) }
    }

    override suspend fun membership(token: String): MembershipContract =
        MembershipContract.fromJson(http.contractJson("GET", "/v1/me/membership", token))

    override suspend fun usage(token: String): UsageContract =
        UsageContract.fromJson(http.contractJson("GET", "/v1/me/usage", token))

    override suspend fun prices(): PriceCatalog =
        PriceCatalog.fromJson(http.contractJson("GET", "/v1/membership/prices"))

    /**
     * The caller's UUID is sent as its string form in the idempotency key argument, alongside the
     * chosen price code.
     */
    override suspend fun createOrder(token: String, key: UUID, priceCode: String): ServerOrder =
        ServerOrder.fromJson(
            http.contractJson(
                method = "POST",
                path = "/v1/orders",
                token = token,
                body = JSONObject().put("priceCode", priceCode),
                idempotencyKey = key.toString()
            )
        )

    /**
     * The target plan is fixed to "MAX", so this quote never names any other plan.
     */
    override suspend fun upgradeQuote(token: String): ServerUpgradeQuote =
        ServerUpgradeQuote.fromJson(
            http.contractJson(
                method = "POST",
                path = "/v1/membership/upgrade-quotes",
                token = token,
                body = JSONObject().put("targetPlan", "MAX")
            )
        )

    /**
     * The quoteId is expected to come from an earlier upgradeQuote result and travels as a string
     * in the body.
     */
    override suspend fun upgradeOrder(token: String, key: UUID, quoteId: UUID): ServerOrder =
        ServerOrder.fromJson(
            http.contractJson(
                method = "POST",
                path = "/v1/orders/upgrades",
                token = token,
                body = JSONObject().put("quoteId", quoteId.toString()),
                idempotencyKey = key.toString()
            )
        )

    override suspend fun nativePayment(token: String, id: UUID): NativePayment {
        // The same response is read twice: once as the order and once for its "codeUrl". If that
        // key is absent, getString throws a JSONException.
        val json = http.contractJson("POST", "/v1/orders/$id/wechat-native", token)
        return NativePayment(ServerOrder.fromJson(json), json.getString("codeUrl"))
    }

    override suspend fun order(token: String, id: UUID): ServerOrder =
        ServerOrder.fromJson(http.contractJson("GET", "/v1/orders/$id", token))

    /**
     * Unlike order, which only reads with GET, this uses POST on the refresh path and returns the
     * order the server sends back.
     */
    override suspend fun refreshOrder(token: String, id: UUID): ServerOrder =
        ServerOrder.fromJson(http.contractJson("POST", "/v1/orders/$id/refresh", token))

    // Null when the response has no "order" or it is JSON null.
    override suspend fun pendingOrder(token: String): ServerOrder? =
        http.contractJson("GET", "/v1/me/pending-order", token)
            .takeUnless { it.isNull("order") }
            ?.getJSONObject("order")
            ?.let(ServerOrder::fromJson)

    /**
     * The cancelled or current order is parsed from the response rather than assumed.
     */
    override suspend fun cancelOrder(token: String, id: UUID): ServerOrder =
        ServerOrder.fromJson(http.contractJson("POST", "/v1/orders/$id/cancel", token))
}
