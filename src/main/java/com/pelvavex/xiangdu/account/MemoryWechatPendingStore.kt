/*
 * Keeps at most one pending WeChat login in memory for the life of this instance, and each write
 * replaces the previous one.
 */
package com.pelvavex.xiangdu.account

class MemoryWechatPendingStore : WechatPendingStore {
    private var pending: PendingWechatLogin? = null
    override fun read(): PendingWechatLogin? = pending
    override fun write(pending: PendingWechatLogin) {
        this.pending = pending
    }

    override fun clear() {
        pending = null
    }
}
