/*
 * Outcomes of a WeChat authorization callback, four cases in all.
 */
package com.pelvavex.xiangdu.account

internal sealed interface WechatCallbackResult {
    class Authorized(val code: String) : WechatCallbackResult {
        /**
         * Masks the code so logging never prints it.
         */
        override fun toString(): String = "Authorized([REDACTED])"
    }

    class Failed(val errorCode: String) : WechatCallbackResult

    data object Cancelled : WechatCallbackResult

    data object Ignored : WechatCallbackResult
}
