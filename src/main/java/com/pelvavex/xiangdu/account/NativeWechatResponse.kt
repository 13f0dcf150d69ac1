/*
 * Holds a native WeChat callback's status, state, code and transaction, and toString shows none of
 * them.
 */
package com.pelvavex.xiangdu.account

internal class NativeWechatResponse(
    val status: WechatResponseStatus,
    val state: String?,
    val code: String? = null,
    val transaction: String? = null,
) {
    override fun toString(): String = "NativeWechatResponse([REDACTED])"
}
