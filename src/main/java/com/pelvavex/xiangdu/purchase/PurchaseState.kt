package com.pelvavex.xiangdu.purchase

/** The checkout's states, as PurchaseCoordinator moves through them and the subscription screen names them. */
enum class PurchaseState {
    IDLE,
    LOADING,
    READY,
    CREATING_ORDER,
    CREATING_PAYMENT,
    WAITING_PAYMENT,
    CHECKING_PAYMENT,
    PENDING_HIDDEN,
    CANCELLING,
    PAID,
    RECONCILING,
    PROVIDER_UNAVAILABLE,
    STATE_UNKNOWN,
    EXPIRED,
    CLOSED,
    FAILED;

    /** An order being made, open or unsettled leaves no room for another purchase. */
    fun blocksNewPurchase(): Boolean = this in setOf(
        CREATING_ORDER,
        CREATING_PAYMENT,
        WAITING_PAYMENT,
        CHECKING_PAYMENT,
        PENDING_HIDDEN,
        CANCELLING,
        RECONCILING,
        PROVIDER_UNAVAILABLE,
        STATE_UNKNOWN,
    )
}
