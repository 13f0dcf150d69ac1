/*
 * Shows a voice session as a panel with a title and timer header, a mascot, a status line, and
 * either a control dock or a hold hint at the bottom. render turns a DictationState into a
 * VoiceSurfacePresentation, applies its text, visibility and mascot state to the children, and
 * then requests a new layout. onMeasure measures the text rows and the dock, converts their
 * heights to dp and passes them to voiceSurfaceGeometry, storing the result in geometry. onLayout
 * places each child from that stored geometry, so it does nothing until a measure pass has run.
 * Cancel and finish taps on the dock are passed on to the onCancel and onFinish properties.
 */
package com.pelvavex.xiangdu.ui.voice

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvavex.xiangdu.session.DictationState
import com.pelvavex.xiangdu.ui.theme.VoiceSurfaceTokens
import com.pelvavex.xiangdu.ui.theme.XiangduTokens
import com.pelvavex.xiangdu.ui.theme.xdDp
import kotlin.math.roundToInt

class VoiceSessionSurface constructor(
    context: Context,
    reducedMotion: Boolean = false,
) : FrameLayout(context) {
    private val title = label(15f, bold = true)
    /**
     * The "tnum" feature asks for tabular digits, so the timer keeps the same width as the seconds
     * change.
     */
    private val timer = label(14f).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL; setTextColor(VoiceSurfaceTokens.secondary); fontFeatureSettings = "tnum"; text = "00:00" }
    /**
     * The title gets a width of 0 and a weight of 1, so it takes whatever the 64dp timer leaves;
     * -2 is WRAP_CONTENT.
     */
    private val header = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; minimumHeight = dp(24); addView(title, LinearLayout.LayoutParams(0, -2, 1f)); addView(timer, LinearLayout.LayoutParams(dp(64), -2)) }
    private val mascot = VoiceMascotHostView(context, false, reducedMotion = reducedMotion, presentationScale = 1.14f)
    private val status = label(14f, bold = true).apply { gravity = Gravity.CENTER; minimumHeight = dp(20) }
    /**
     * These lambdas read the surface's callbacks when a tap happens, so onCancel and onFinish can
     * still be assigned after construction.
     */
    private val dock = VoiceControlDock(context).apply { onCancel = { this@VoiceSessionSurface.onCancel?.invoke() }; onFinish = { this@VoiceSessionSurface.onFinish?.invoke() } }
    private val holdHint = label(14f).apply { gravity = Gravity.CENTER; text = "松手结束  ·  上滑取消" }
    /**
     * Holds the presentation from the last render and starts from the Idle state.
     */
    private var visual = VoiceSurfacePresentation.from(DictationState.Idle)

    /**
     * Stays null until the first onMeasure; all its values are in dp.
     */
    internal var geometry: VoiceSurfaceGeometry? = null
        private set

    var onCancel: (() -> Unit)? = null
    var onFinish: (() -> Unit)? = null

    init {
        tag = "voice-session-surface"
        // A clickable view consumes touch events, so taps on the empty background are not passed
        // to views underneath.
        isClickable = true
        setBackgroundColor(VoiceSurfaceTokens.background)
        clipChildren = false
        clipToPadding = false
        title.tag = "voice-title"
        timer.tag = "voice-timer"
        status.tag = "voice-status"
        holdHint.tag = "voice-hold-hint"
        addView(header)
        addView(mascot)
        addView(status)
        addView(dock)
        addView(holdHint)
        // Runs after every child is added, so the starting Idle state sets all visibilities and
        // the mascot.
        render(DictationState.Idle)
    }

    internal val presentation: VoiceSurfacePresentation
        get() = visual

    fun render(state: DictationState) {
        visual = VoiceSurfacePresentation.from(state)
        title.text = visual.title
        status.text = visual.status
        // Only failure messages may wrap to a second line; every other status is cut short with an
        // ellipsis on one line.
        status.maxLines = if (state is DictationState.Failed) 2 else 1
        header.visibility = if (visual.headerVisible) View.VISIBLE else View.INVISIBLE
        timer.visibility = if (visual.timerVisible) View.VISIBLE else View.GONE
        status.visibility = if (visual.status.isNotBlank()) View.VISIBLE else View.INVISIBLE
        dock.visibility = if (visual.controlsVisible) View.VISIBLE else View.GONE
        holdHint.visibility = if (visual.holdHintVisible) View.VISIBLE else View.GONE
        mascot.render(visual.mascot)
        // A change in text or maxLines can change the measured heights that feed the geometry, so
        // layout must run again.
        requestLayout()
    }

    /**
     * For example, 65 seconds gives "01:05".
     */
    fun setElapsedSeconds(seconds: Long) { timer.text = voiceElapsedText(seconds) }

    /**
     * The caller decides whether the finger is in the cancel zone; this method only swaps the
     * wording and turns the hint to the error colour.
     */
    fun setHoldCancelZone(inZone: Boolean) {
        holdHint.text = if (inZone) "松手取消" else "松手结束  ·  上滑取消"
        holdHint.setTextColor(if (inZone) XiangduTokens.Colors.error else VoiceSurfaceTokens.ink)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With no width limit the panel falls back to 360dp; the height starts from 356dp and is
        // shrunk or fixed by the spec.
        val width = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) dp(360) else MeasureSpec.getSize(widthMeasureSpec)
        val height = resolveSize(dp(356), heightMeasureSpec)
        setMeasuredDimension(width, height)
        // Leaves a 20dp inset on each side, and the dock is capped at 180dp wide.
        val contentWidth = (width - dp(40)).coerceAtLeast(0)
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        header.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), unspecified)
        status.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), unspecified)
        dock.measure(MeasureSpec.makeMeasureSpec(minOf(contentWidth, dp(180)), MeasureSpec.EXACTLY), unspecified)
        holdHint.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), unspecified)
        val density = resources.displayMetrics.density
        // Pixels are divided by density so the geometry works in dp; at density 2, a width of
        // 720px becomes 360dp.
        val nextGeometry = voiceSurfaceGeometry(width / density, height / density, header.measuredHeight / density, status.measuredHeight / density, dock.measuredHeight / density)
        geometry = nextGeometry
        // The mascot is 1.9 times bodySize wide but never wider than the content; at density 2, a
        // bodySize of 100dp gives 380px before that cap.
        val bodySize = (nextGeometry.bodySize * 1.9f * density).roundToInt().coerceAtMost(contentWidth)
        // On very short panels the hero height can come out negative, so it is clamped to 0.
        val heroHeight = (nextGeometry.heroHeight * density).roundToInt().coerceAtLeast(0)
        mascot.measure(MeasureSpec.makeMeasureSpec(bodySize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heroHeight, MeasureSpec.EXACTLY))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // No geometry means no measure pass has run yet, so there is nothing to place.
        val value = geometry ?: return
        val density = resources.displayMetrics.density
        fun px(value: Float) = (value * density).roundToInt()
        val inset = dp(20)
        header.layout(inset, px(value.headerTop), width - inset, px(value.headerTop) + header.measuredHeight)
        val heroLeft = (width - mascot.measuredWidth) / 2
        mascot.layout(heroLeft, px(value.heroTop), heroLeft + mascot.measuredWidth, px(value.heroTop) + mascot.measuredHeight)
        status.layout(inset, px(value.statusTop), width - inset, px(value.statusTop) + status.measuredHeight)
        val dockLeft = (width - dock.measuredWidth) / 2
        val dockTop = px(value.dockTop)
        dock.layout(
            dockLeft,
            dockTop,
            dockLeft + dock.measuredWidth,
            dockTop + dock.measuredHeight,
        )
        // The hold hint sits vertically centered in the dock's slot.
        val hintTop = dockTop + (dock.measuredHeight - holdHint.measuredHeight) / 2
        // The hint and the dock share one slot; the presentation shows at most one of them,
        // because each depends on a different interaction value.
        holdHint.layout(inset, hintTop, width - inset, hintTop + holdHint.measuredHeight)
    }

    /**
     * Builds the shared one-line text style, which uses the medium sans-serif face for bold labels
     * and adds no font padding.
     */
    private fun label(size: Float, bold: Boolean = false) = TextView(context).apply {
        textSize = size
        setTextColor(VoiceSurfaceTokens.ink)
        typeface = if (bold) Typeface.create("sans-serif-medium", Typeface.NORMAL) else Typeface.DEFAULT
        includeFontPadding = false
        gravity = Gravity.CENTER_VERTICAL
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }

    private fun dp(value: Int): Int = context.xdDp(value)
}
