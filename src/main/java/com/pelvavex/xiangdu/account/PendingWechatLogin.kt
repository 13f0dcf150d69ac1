/*
 * Holds a pending login's state value and validity window, and toString shows none of them.
 */
package com.pelvavex.xiangdu.account

import java.time.Instant

class PendingWechatLogin(
    val state: String,
    val createdAt: Instant,
    val expiresAt: Instant,
) {
    override fun toString(): String = "PendingWechatLogin([REDACTED])"
}
