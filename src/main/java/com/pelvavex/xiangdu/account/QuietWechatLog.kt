package com.pelvavex.xiangdu.account

import com.tencent.mm.opensdk.utils.ILog

/**
 * The WeChat SDK's log, silenced: its messages may carry login codes and states, so none of them
 * reach logcat.
 */
internal object QuietWechatLog : ILog {
    override fun v(tag: String?, message: String?) = Unit
    override fun d(tag: String?, message: String?) = Unit
    override fun i(tag: String?, message: String?) = Unit
    override fun w(tag: String?, message: String?) = Unit
    override fun e(tag: String?, message: String?) = Unit
}
