package com.pelvavex.xiangdu.purchase

import java.util.UUID

/** The gateway's price, order and upgrade endpoints. */
internal interface PurchaseApi {
    suspend fun prices(): PriceCatalog

    suspend fun createOrder(token: String, key: UUID, priceCode: String): ServerOrder

    suspend fun upgradeQuote(token: String): ServerUpgradeQuote

    suspend fun upgradeOrder(token: String, key: UUID, quoteId: UUID): ServerOrder

    suspend fun nativePayment(token: String, id: UUID): NativePayment

    suspend fun order(token: String, id: UUID): ServerOrder

    suspend fun refreshOrder(token: String, id: UUID): ServerOrder

    suspend fun pendingOrder(token: String): ServerOrder?

    suspend fun cancelOrder(token: String, id: UUID): ServerOrder
}
