package com.pelvavex.xiangdu.purchase

/** What the purchase flow needs of the signed-in account. */
interface PurchaseAccount {
    suspend fun accessToken(): String?

    fun refreshCommercialState()
}
