@file:JvmName("WechatOpenSdkKt")

package com.pelvavex.xiangdu.account

import android.content.Context

import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.mm.opensdk.utils.Log

fun createWechatApi(context: Context): IWXAPI {
    // Installs QuietWechatLog on every call, before the API is created.
    Log.setLogImpl(QuietWechatLog)
    return WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true)
}
