package com.pelvavex.xiangdu.account

// Launcher that never opens WeChat and always reports a launch failure.
internal object FailingWechatLauncher : NativeWechatLauncher {
    override suspend fun launch(request: String) {
        // Throws on every call, so callers always take their launch-failure path.
        throw AccountApiError("WECHAT_LAUNCH_FAILED")
    }
}
