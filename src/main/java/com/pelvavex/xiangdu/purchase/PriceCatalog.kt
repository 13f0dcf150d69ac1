package com.pelvavex.xiangdu.purchase

import com.pelvavex.xiangdu.account.requiredString
import org.json.JSONObject

/** A price that can be bought; available is null when the gateway does not say. */
data class PurchasePrice(
    val code: String,
    val plan: String,
    val billingCycle: String,
    val amountFen: Long,
    val currency: String,
    val available: Boolean?,
)

internal class PriceCatalog(
    val prices: List<PurchasePrice>,
    val paidUpgradeEnabled: Boolean,
) {
    companion object {
        fun fromJson(json: JSONObject): PriceCatalog {
            val items = json.getJSONArray("prices")
            return PriceCatalog(
                prices = List(items.length()) { index ->
                    val item = items.getJSONObject(index)
                    PurchasePrice(
                        code = item.requiredString("code"),
                        plan = item.requiredString("plan"),
                        billingCycle = item.requiredString("billingCycle"),
                        amountFen = item.getLong("amountFen"),
                        currency = item.requiredString("currency"),
                        available = if (item.isNull("available")) null else item.getBoolean("available"),
                    )
                },
                paidUpgradeEnabled = json.optBoolean("paidUpgradeEnabled", false),
            )
        }
    }
}
