/*
 * Compose effect result that calls closeCheckout on the given membership actions when disposed, so
 * leaving composition triggers it.
 */
package com.pelvavex.xiangdu.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.pelvavex.xiangdu.account.AccountMembershipActions

private class SubscriptionScreenDisposeEffect(
    private val actions: AccountMembershipActions
) : DisposableEffectResult {
    override fun dispose() {
        actions.closeCheckout()
    }
}
