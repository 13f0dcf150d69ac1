/*
 * Tracks one pending native WeChat login and matches its callback to it. begin reuses a
 * still-valid pending login, or stores a new one with a random state that is valid for 300
 * seconds. pending drops a stored login that is outside its window on the injected clock. consume
 * accepts a response only if its state or transaction matches, clears the pending login, and maps
 * the status to a callback result.
 */
package com.pelvavex.xiangdu.account

import java.security.SecureRandom

internal class NativeWechatLogin(
    private val store: WechatPendingStore,
    private val clock: TokenClock,
    private val randomState: () -> String = {
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        bytes.joinToString("") { byte -> "%02x".format(byte) }
    },
) {
    fun pending(): PendingWechatLogin? {
        val current = store.read() ?: return null
        val now = clock.utcNow()
        // A creation time later than now, as after the clock moved back, also invalidates the
        // login; reaching expiresAt exactly counts as expired.
        return if (now.isBefore(current.createdAt) || !now.isBefore(current.expiresAt)) {
            store.clear()
            null
        } else {
            current
        }
    }

    fun begin(): PendingWechatLogin = pending() ?: clock.utcNow().let { now ->
        PendingWechatLogin(
            state = randomState(),
            createdAt = now,
            expiresAt = now.plusSeconds(300),
        )
    }.also(store::write)

    fun cancel() = store.clear()

    fun consume(response: NativeWechatResponse): WechatCallbackResult {
        val pending = pending() ?: return WechatCallbackResult.Ignored
        // An OK response must carry the exact pending state; other statuses may instead match
        // through transaction.
        if (response.status == WechatResponseStatus.OK && response.state != pending.state) {
            return WechatCallbackResult.Ignored
        }
        if (response.state != pending.state && response.transaction != pending.state) {
            return WechatCallbackResult.Ignored
        }
        // A non-blank state or transaction that differs rejects the response even when the other
        // field matched.
        if (!response.state.isNullOrBlank() && response.state != pending.state) return WechatCallbackResult.Ignored
        if (!response.transaction.isNullOrBlank() && response.transaction != pending.state) {
            return WechatCallbackResult.Ignored
        }

        // Cleared before the status is mapped, so any matched response ends the login, including
        // failures.
        store.clear()
        return when (response.status) {
            WechatResponseStatus.CANCELLED -> WechatCallbackResult.Cancelled
            WechatResponseStatus.DENIED -> WechatCallbackResult.Failed("WECHAT_AUTH_DENIED")
            WechatResponseStatus.ERROR -> WechatCallbackResult.Failed("WECHAT_SDK_ERROR")
            WechatResponseStatus.OK -> {
                val code = response.code.orEmpty()
                // Codes that are blank, longer than 1024 characters, or contain CR, LF or NUL are
                // rejected.
                if (code.isBlank() || code.length > 1024 || code.any { it == '\r' || it == '\n' || it == '\u0000' }) {
                    WechatCallbackResult.Failed("WECHAT_INVALID_RESPONSE")
                } else {
                    WechatCallbackResult.Authorized(code)
                }
            }
        }
    }
}
