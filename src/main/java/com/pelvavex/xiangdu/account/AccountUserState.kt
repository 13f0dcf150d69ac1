/*
 * Describes the signed-in user for account state, with the provider label defaulting to WECHAT.
 */
package com.pelvavex.xiangdu.account

data class AccountUserState(
    val displayName: String? = null,
    val avatarDataUrl: String? = null,
    val providerLabel: String = "WECHAT",
)
