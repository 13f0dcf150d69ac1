package com.pelvavex.xiangdu.account

interface NativeWechatLauncher {
    /**
     * The state passed here is what consume later matches against.
     */
    suspend fun launch(state: String)
}
