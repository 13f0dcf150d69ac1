/*
 * Contract for reading, saving and removing the single pending WeChat login.
 */
package com.pelvavex.xiangdu.account

internal interface WechatPendingStore {
    fun read(): PendingWechatLogin?

    fun write(pending: PendingWechatLogin)

    fun clear()
}
