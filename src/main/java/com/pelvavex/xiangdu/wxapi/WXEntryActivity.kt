/*
 * Receives WeChat SDK callbacks after a sign-in attempt, maps the SendAuth result to an app
 * status, hands it to the application's account sessions and brings MainActivity forward. Every
 * launch or new intent goes through handle, which needs onboarding consent, builds a fresh API
 * object to dispatch the intent to onReq/onResp, then detaches it and finishes.
 */
package com.pelvavex.xiangdu.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.pelvavex.xiangdu.MainActivity
import com.pelvavex.xiangdu.XiangduApplication
import com.pelvavex.xiangdu.account.NativeWechatResponse
import com.pelvavex.xiangdu.account.WechatResponseStatus
import com.pelvavex.xiangdu.account.createWechatApi
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    private var api: IWXAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the latest delivery rather than the launch intent.
        setIntent(intent)
        handle(intent)
    }

    override fun onResp(resp: BaseResp?) {
        // Only auth responses are forwarded; any other response type leaves the account sessions
        // unnotified.
        if (resp !is SendAuth.Resp) return
        // Any error code besides the three handled ones becomes ERROR.
        val status = when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> WechatResponseStatus.OK
            BaseResp.ErrCode.ERR_USER_CANCEL -> WechatResponseStatus.CANCELLED
            BaseResp.ErrCode.ERR_AUTH_DENIED -> WechatResponseStatus.DENIED
            else -> WechatResponseStatus.ERROR
        }
        (application as XiangduApplication).accountSessions.receiveWechatResponse(
            NativeWechatResponse(status, resp.state, resp.code, resp.transaction),
        )
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity, delivering the extra through
        // its onNewIntent instead of stacking a new copy.
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("xiangdu.wechat.account_entry", true),
        )
    }

    override fun onReq(req: BaseReq?) = Unit

    private fun handle(intent: Intent?) {
        val app = application as XiangduApplication
        // 协议未同意或没有 intent 时直接结束当前页。
        if (!app.onboarding.isConsentGranted() || intent == null) { finish(); return }
        try {
            api = createWechatApi(this)
            api?.registerApp("YOUR_WECHAT_APP_ID")
            api?.handleIntent(intent, this)
        } catch (error: Exception) {
            // 失败时仍在 finally 中释放并结束当前页。
        } finally {
            // The API object lives only for one intent and is released whether handling succeeded
            // or threw.
            api?.detach()
            api = null
            finish()
        }
    }
}
