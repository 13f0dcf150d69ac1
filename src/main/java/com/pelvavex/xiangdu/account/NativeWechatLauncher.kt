/*
 * Single-method interface that starts a native WeChat login for a given state value and suspends
 * while doing so.
 */
package com.pelvavex.xiangdu.account

fun interface NativeWechatLauncher {
    suspend fun launch(state: String)
}
