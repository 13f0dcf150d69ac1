/*
 * Lays out the cancel and finish voice controls side by side, centred, each 60 dp wide with a 40
 * dp gap between them.
 */
package com.pelvavex.xiangdu.ui.voice

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import com.pelvavex.xiangdu.ui.theme.xdDp

class VoiceControlDock(context: Context) : LinearLayout(context) {
    /**
     * These callbacks are read at click time rather than captured at construction, so they can be
     * set after the dock is built. While a callback is null, the tap does nothing.
     */
    var onCancel: (() -> Unit)? = null
    var onFinish: (() -> Unit)? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        tag = "voice-control-dock"
        addView(
            VoiceControl(context, false) { onCancel?.invoke() },
            LayoutParams(dp(60), LayoutParams.WRAP_CONTENT).apply {
                marginEnd = dp(40)
            }
        )
        addView(
            VoiceControl(context, true) { onFinish?.invoke() },
            LayoutParams(dp(60), LayoutParams.WRAP_CONTENT)
        )
    }

    private fun dp(value: Int): Int = context.xdDp(value)
}
