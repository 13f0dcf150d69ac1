/*
 * Groups the account and membership callbacks into one value; every callback defaults to a no-op,
 * so callers pass only the ones they handle.
 */
package com.pelvavex.xiangdu.account

/**
 * As a data class, equality compares the lambda instances by reference.
 */
data class AccountMembershipActions(
    val login: () -> Unit = {},
    val cancelLogin: () -> Unit = {},
    val retryRestore: () -> Unit = {},
    val refresh: () -> Unit = {},
    val loadCatalog: () -> Unit = {},
    val purchase: (String) -> Unit = {},
    val prepareUpgrade: () -> Unit = {},
    val confirmUpgrade: () -> Unit = {},
    val continuePayment: () -> Unit = {},
    val closeCheckout: () -> Unit = {},
    val checkPayment: () -> Unit = {},
    val cancelOrder: () -> Unit = {},
    val logoutCurrent: () -> Unit = {},
    val logoutAll: () -> Unit = {},
)
