/*
 * Builds one voice-recording control as a vertical column, with a 60 by 60 dp VoiceControlFace
 * above a small text label. The finish flag picks the label, its colour, the accessibility
 * description and the tag. The column itself is the single focusable, clickable target that calls
 * onClick.
 */
package com.pelvavex.xiangdu.ui.voice

import android.content.Context
import android.view.Gravity
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvavex.xiangdu.ui.theme.VoiceSurfaceTokens
import com.pelvavex.xiangdu.ui.theme.xdDp

internal class VoiceControl(
    context: Context,
    finish: Boolean,
    onClick: () -> Unit
) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        // Focus and clicks live on the container, so a tap on either the face or the label
        // triggers onClick.
        isFocusable = true
        isClickable = true
        // The spoken description is longer than the visible label, which shows only the short
        // word.
        contentDescription = if (finish) "结束录音" else "取消录音"
        tag = if (finish) "voice-finish" else "voice-cancel"
        setOnClickListener { onClick() }
        addView(
            VoiceControlFace(context, finish),
            LayoutParams(dp(60), dp(60))
        )
        addView(
            TextView(context).apply {
                text = if (finish) "结束" else "取消"
                textSize = 13f
                gravity = Gravity.CENTER
                includeFontPadding = false
                setTextColor(
                    if (finish) VoiceSurfaceTokens.ink
                    else VoiceSurfaceTokens.secondary
                )
                // The label is hidden from accessibility so it is not read again after the
                // parent's contentDescription.
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(4)
            }
        )
    }

    // Reported to accessibility services as a button.
    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = Button::class.java.name
    }

    private fun dp(value: Int): Int = context.xdDp(value)
}
