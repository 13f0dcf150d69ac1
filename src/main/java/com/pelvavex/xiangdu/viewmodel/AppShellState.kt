/*
 * Holds one immutable snapshot of the app shell's bootstrap, loading, sign-in, error, account,
 * membership and purchase data.
 */
package com.pelvavex.xiangdu.viewmodel

import com.pelvavex.xiangdu.account.AccountState
import com.pelvavex.xiangdu.membership.CommercialState
import com.pelvavex.xiangdu.network.MobileBootstrap
import com.pelvavex.xiangdu.purchase.PurchaseView

/**
 * Every field is defaulted, so AppShellState() is signed out, idle, error-free and without
 * bootstrap.
 */
data class AppShellState(
    val bootstrap: MobileBootstrap? = null,
    val loading: Boolean = false,
    val accountSignedIn: Boolean = false,
    val error: String? = null,
    val account: AccountState = AccountState(),
    val commercial: CommercialState = CommercialState(),
    val purchase: PurchaseView = PurchaseView(),
)
