/*
 * Starts the native WeChat authorization flow on the main thread with a SendAuth request carrying
 * the caller's state. Every SDK failure surfaces as an AccountApiError with a code, coroutine
 * cancellation passes through unchanged, and the SDK handle is detached once the attempt ends.
 */
package com.pelvavex.xiangdu.account

import android.content.Context

import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.mm.opensdk.utils.Log

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class WechatOpenSdk(private val context: Context) : NativeWechatLauncher {
    override suspend fun launch(state: String) {
        withContext(Dispatchers.Main) {
            val api = createWechatApi(context)
            try {
                if (!api.isWXAppInstalled) throw AccountApiError("WECHAT_NOT_INSTALLED")
                if (!api.registerApp("YOUR_WECHAT_APP_ID")) throw AccountApiError("WECHAT_LAUNCH_FAILED")
                val request = SendAuth.Req().apply {
                    scope = "snsapi_userinfo"
                    this.state = state
                    transaction = state
                }
                if (!api.sendReq(request)) throw AccountApiError("WECHAT_LAUNCH_FAILED")
            } catch (error: CancellationException) {
                throw error
            } catch (error: AccountApiError) {
                throw error
            } catch (_: Exception) {
                throw AccountApiError("WECHAT_SDK_ERROR")
            } finally {
                // Runs on success and failure alike, releasing the handle created above.
                api.detach()
            }
        }
    }
}

fun createWechatApi(context: Context): IWXAPI {
    // Routes SDK logging to QuietWechatLog before the API object is created.
    Log.setLogImpl(QuietWechatLog)
    return WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true)
}
