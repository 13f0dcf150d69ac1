/*
 * Reads optional whole-number JSON fields, formats audio time and fen amounts for the Simplified
 * Chinese locale, and picks the purchase action between a current and a target plan.
 */
package com.pelvavex.xiangdu.membership

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

import org.json.JSONObject

/**
 * Absent keys and JSON null give null, and Int widens to Long; any other type, such as a string or
 * double, throws IllegalArgumentException.
 */
fun JSONObject.nullableLong(key: String): Long? = if (!has(key) || isNull(key)) null
    else when (val value = get(key)) {
        is Int -> value.toLong()
        is Long -> value
        else -> throw IllegalArgumentException("Invalid field: $key")
    }

fun formatAudioQuantity(milliseconds: Long?): String {
    if (milliseconds == null) return "未包含"
    // One hour or more switches units, so 5,400,000 ms gives 1.5 h and 90,000 ms gives 1.5 min.
    val useHours = milliseconds >= 60L * 60L * 1000L
    val value = milliseconds.toDouble() / (if (useHours) 60.0 * 60.0 * 1000.0 else 60.0 * 1000.0)
    val formatter = NumberFormat.getNumberInstance(Locale.SIMPLIFIED_CHINESE).apply { maximumFractionDigits = 1 }
    return formatter.format(value) + if (useHours) " h" else " min"
}

// The amount is given in fen (hundredths of the currency unit).
fun formatMoney(amountFen: Long, currency: String): String = NumberFormat.getCurrencyInstance(Locale.SIMPLIFIED_CHINESE).apply {
    // Currency.getInstance throws IllegalArgumentException for an unknown currency code, and
    // BigDecimal.valueOf(1999, 2) yields 19.99.
    this.currency = Currency.getInstance(currency)
}.format(BigDecimal.valueOf(amountFen, 2))

/**
 * Checks run in order, so a BASIC target always gives INCLUDED, and PRO to MAX is decided before
 * the other-paid-plan case. A null current with a non-BASIC target reaches PURCHASE.
 */
fun planAction(current: String?, target: String, paidUpgradeEnabled: Boolean): PlanAction = when {
    target == "BASIC" -> PlanAction.INCLUDED
    current == "PRO" && target == "MAX" -> if (paidUpgradeEnabled) PlanAction.UPGRADE else PlanAction.UPGRADE_UNAVAILABLE
    current != null && current != "BASIC" && current != target -> PlanAction.UNSUPPORTED
    current == target -> PlanAction.RENEW
    else -> PlanAction.PURCHASE
}
