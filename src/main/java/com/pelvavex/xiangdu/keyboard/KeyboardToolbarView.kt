/*
 * Builds the keyboard's horizontal toolbar row. It holds an assistant text button on the left,
 * then a stretching spacer, a layout button that is hidden by default, and an icon button for
 * switching keyboards on the right. Clicks go to nullable callback properties that the owner
 * assigns after construction, so a click does nothing until one is set. The owner shows or hides
 * the layout button with showLayoutPicker and changes the assistant button's enabled look with
 * setAssistantEnabled.
 */
package com.pelvavex.xiangdu.keyboard

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import com.pelvavex.xiangdu.R
import com.pelvavex.xiangdu.ui.theme.KeyboardTokens
import com.pelvavex.xiangdu.ui.theme.xdDp
import com.pelvavex.xiangdu.ui.theme.xdSurface

class KeyboardToolbarView(context: Context) : LinearLayout(context) {
    private val assistantButton: Button
    private val layoutButton: Button
    private val switchButton: ImageButton

    /**
     * The callbacks are read at click time, so they can be assigned or replaced at any point after
     * construction.
     */
    var onAssistant: (() -> Unit)? = null
    var onChooseLayout: ((View) -> Unit)? = null
    var onSwitchKeyboard: (() -> Unit)? = null

    init {
        assistantButton = Button(context).apply {
            text = "助手"
            textSize = 14f
            isAllCaps = false
            setPadding(0, 0, 0, 0)
            setTextColor(KeyboardTokens.secondaryInk)
            background = context.xdSurface(KeyboardTokens.deck, 9)
            stateListAnimator = null
            // Clearing the default minimum sizes lets the 64×46 dp LayoutParams given in addView
            // set the button's real size.
            minHeight = 0
            minimumHeight = 0
            minWidth = 0
            minimumWidth = 0
            contentDescription = "语音助手"
            setOnClickListener { onAssistant?.invoke() }
        }
        layoutButton = Button(context).apply {
            text = "键盘布局"
            contentDescription = "键盘布局"
            textSize = 14f
            setPadding(0, 0, 0, 0)
            setTextColor(KeyboardTokens.secondaryInk)
            background = context.xdSurface(KeyboardTokens.deck, 9)
            stateListAnimator = null
            minimumWidth = 0
            minWidth = 0
            minimumHeight = 0
            minHeight = 0
            // The button is hidden and takes no space until showLayoutPicker(true) is called.
            visibility = View.GONE
            // The clicked button itself is passed to the callback.
            setOnClickListener { onChooseLayout?.invoke(it) }
        }
        switchButton = ImageButton(context).apply {
            setImageResource(R.drawable.ic_keyboard_switch)
            imageTintList = ColorStateList.valueOf(KeyboardTokens.secondaryInk)
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            // With 9 dp of padding on each side of a 40×46 dp slot, the icon is left roughly a
            // 22×28 dp area.
            setPadding(dp(9), dp(9), dp(9), dp(9))
            background = context.xdSurface(KeyboardTokens.deck, 9)
            stateListAnimator = null
            minimumHeight = 0
            minimumWidth = 0
            contentDescription = "切换键盘"
            setOnClickListener { onSwitchKeyboard?.invoke() }
        }

        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundColor(KeyboardTokens.deck)
        setPadding(dp(8), 0, dp(8), 0)
        addView(assistantButton, LayoutParams(dp(64), dp(46)))
        // This zero-width spacer has weight 1, so it takes all leftover width and pushes the
        // layout and switch buttons to the right edge.
        addView(View(context), LayoutParams(0, 1, 1f))
        addView(layoutButton, LayoutParams(dp(80), dp(46)))
        addView(switchButton, LayoutParams(dp(40), dp(46)))
    }

    fun showLayoutPicker(show: Boolean) {
        layoutButton.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setAssistantEnabled(enabled: Boolean) {
        assistantButton.isEnabled = enabled
        // A disabled button is dimmed to 45% opacity, and its description changes so accessibility
        // services announce it as unavailable.
        assistantButton.alpha = if (enabled) 1f else 0.45f
        assistantButton.contentDescription = if (enabled) "语音助手" else "语音助手不可用"
    }

    var onDebugDeliveryTest: (() -> Unit)? = null

    private fun dp(value: Int): Int = context.xdDp(value)
}
