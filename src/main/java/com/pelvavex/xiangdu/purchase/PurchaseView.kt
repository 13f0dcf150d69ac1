/*
 * Holds one snapshot of a purchase flow: its state, available prices, the current order's details,
 * payment QR and expiry, an error and any upgrade quote.
 */
package com.pelvavex.xiangdu.purchase

import java.time.Instant

/**
 * Every field has a default, so PurchaseView() is an idle view with nothing loaded.
 */
data class PurchaseView(
    val state: PurchaseState = PurchaseState.IDLE,
    val prices: List<PurchasePrice> = emptyList(),
    val plan: String? = null,
    val billingCycle: String? = null,
    val amountFen: Long? = null,
    val currency: String? = null,
    val orderStatus: String? = null,
    val qr: PaymentQr? = null,
    val expiresAt: Instant? = null,
    val error: String? = null,
    val paidUpgradeEnabled: Boolean = false,
    val upgradeQuote: UpgradeQuote? = null,
    val purchaseKind: String? = null,
)
