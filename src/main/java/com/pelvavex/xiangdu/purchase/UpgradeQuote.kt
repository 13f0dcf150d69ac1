/*
 * Describes an upgrade offer from one plan to another: target full price, unused source credit,
 * amount due in fen, and quote expiry.
 */
package com.pelvavex.xiangdu.purchase

import java.time.Instant

data class UpgradeQuote(
    val fromPlan: String,
    val toPlan: String,
    val billingCycle: String,
    val targetFullPriceFen: Long,
    val unusedSourceCreditFen: Long,
    val amountFen: Long,
    val currency: String,
    val effectiveImmediately: Boolean,
    val newCycle: Boolean,
    val quoteExpiresAt: Instant,
)
