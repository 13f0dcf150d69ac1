/*
 * Hosts the input method's visible surface: an error and notice bar stacked above a frame where
 * the normal keyboard and the voice session panel overlap. Keyboard gestures and panel buttons are
 * forwarded through nullable callback fields that the owner sets with the get/set pairs. The owner
 * pushes dictation progress in through render, which picks the frame height, which layer is shown
 * and reachable by accessibility, and whether the bar appears. lastState is the shared memory:
 * height changes, sensitivity changes, window reattachment and the elapsed-time ticker all replay
 * or read it, while the sensitive flag suppresses the bar's messages entirely.
 */
package com.pelvavex.xiangdu.ime

import android.content.Context
import android.graphics.Typeface
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvavex.xiangdu.keyboard.KeyboardInputController
import com.pelvavex.xiangdu.keyboard.NormalKeyboardSurface
import com.pelvavex.xiangdu.keyboard.PinyinLookup
import com.pelvavex.xiangdu.session.DictationErrorMapper
import com.pelvavex.xiangdu.session.DictationState
import com.pelvavex.xiangdu.ui.theme.XiangduTokens
import com.pelvavex.xiangdu.ui.theme.xdDp
import com.pelvavex.xiangdu.ui.theme.xdSurface
import com.pelvavex.xiangdu.ui.voice.VoiceSessionSurface

class ImeSurface(context: Context) : LinearLayout(context) {
    /**
     * Each lambda reads the matching field at call time, so callbacks assigned later through the
     * setters still take effect; a voice down also marks voiceKeyPressed so dispatchTouchEvent can
     * cancel the gesture when a second finger lands.
     */
    private val keyboard = NormalKeyboardSurface(context).apply {
        onVoiceDown = { down ->
            this@ImeSurface.voiceKeyPressed = true
            this@ImeSurface.onVoiceDown?.invoke(down)
        }
        onVoiceTap = { this@ImeSurface.onVoiceTap?.invoke() }
        onVoiceHoldStart = { this@ImeSurface.onVoiceHoldStart?.invoke() }
        onVoiceHoldEnd = { this@ImeSurface.onVoiceHoldEnd?.invoke() }
        onVoiceHoldCancel = { this@ImeSurface.onVoiceHoldCancel?.invoke() }
        onVoiceGestureCancelled = { this@ImeSurface.onVoiceGestureCancelled?.invoke() }
        onHoldCancelZoneChanged = { inside -> this@ImeSurface.onHoldCancelZoneChanged?.invoke(inside) }
        onAssistant = { this@ImeSurface.onAssistant?.invoke() }
        onSwitchKeyboard = { this@ImeSurface.onSwitchKeyboard?.invoke() }
        onHideKeyboard = { this@ImeSurface.onHideKeyboard?.invoke() }
        onDebugDeliveryTest = { this@ImeSurface.onDebugDeliveryTest?.invoke() }
    }
    /**
     * Frame whose later child, voicePanel, draws over the keyboard; its height is the only size
     * render changes.
     */
    private val surfaceLayers = FrameLayout(context)
    /**
     * Starts hidden; render, showError and clearError are the only code here that toggles it.
     */
    private val errorBar = LinearLayout(context).apply {
        orientation = VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(12), dp(4), dp(4), dp(4))
        background = context.xdSurface(XiangduTokens.Colors.surface, 14)
        visibility = GONE
    }
    private val errorText = label("", 14f, false).apply {
        maxLines = 4
        minimumHeight = dp(40)
    }
    /**
     * Chosen by setRecoveryAction; errorAction reads it on each click rather than capturing it, so
     * one button serves every error and notice.
     */
    private var recoveryAction = DictationErrorMapper.RecoveryAction.RETRY
    /**
     * OPEN_MEMBERSHIP and OPEN_ACCOUNT go to onRecoveryAction along with the action, RETRY and
     * SPEAK_AGAIN both map to onRetry, and DISMISS does nothing.
     */
    private val errorAction = button("重试", 13f) {
        when (recoveryAction) {
            DictationErrorMapper.RecoveryAction.OPEN_MEMBERSHIP,
            DictationErrorMapper.RecoveryAction.OPEN_ACCOUNT -> onRecoveryAction?.invoke(recoveryAction)
            DictationErrorMapper.RecoveryAction.RETRY,
            DictationErrorMapper.RecoveryAction.SPEAK_AGAIN -> onRetry?.invoke()
            DictationErrorMapper.RecoveryAction.DISMISS -> Unit
        }
    }
    /**
     * Shown only for a Failed state whose hasRecovery is true.
     */
    private val errorCopyRecovery = button("复制前文", 13f) { onCopyRecovery?.invoke() }.apply {
        visibility = GONE
        contentDescription = "复制已识别文字，听写尚未完成"
    }
    private val errorSwitch = button("切换", 13f) { onSwitchKeyboard?.invoke() }.apply {
        contentDescription = "切换键盘"
    }
    private val errorDismiss = button("×", 18f) { onDismissError?.invoke() }.apply {
        contentDescription = "关闭提示"
    }
    /**
     * Hidden until render sees an active state; its cancel and finish buttons forward to onCancel
     * and onTapEnd.
     */
    private val voicePanel = VoiceSessionSurface(context).apply {
        onCancel = { this@ImeSurface.onCancel?.invoke() }
        onFinish = { this@ImeSurface.onTapEnd?.invoke() }
        visibility = GONE
    }

    private var onVoiceDown: ((Long) -> Unit)? = null
    private var onVoiceTap: (() -> Unit)? = null
    private var onVoiceHoldStart: (() -> Unit)? = null
    private var onVoiceHoldEnd: (() -> Unit)? = null
    private var onVoiceHoldCancel: (() -> Unit)? = null
    private var onVoiceGestureCancelled: (() -> Unit)? = null
    private var onHoldCancelZoneChanged: ((Boolean) -> Unit)? = null
    private var onAssistant: (() -> Unit)? = null
    private var onTapEnd: (() -> Unit)? = null
    private var onCancel: (() -> Unit)? = null
    private var onRetry: (() -> Unit)? = null
    private var onRecoveryAction: ((DictationErrorMapper.RecoveryAction) -> Unit)? = null
    private var onDismissError: (() -> Unit)? = null
    private var onCopyRecovery: (() -> Unit)? = null
    private var onSwitchKeyboard: (() -> Unit)? = null
    private var onHideKeyboard: (() -> Unit)? = null
    private var onDebugDeliveryTest: (() -> Unit)? = null
    /**
     * Most recent state passed to render or showError, replayed when the keyboard height or
     * sensitivity changes.
     */
    private var lastState: DictationState = DictationState.Idle
    /**
     * Elapsed-realtime start of the running ticker, 0 when none runs; also the key startTimer
     * compares against to skip restarts.
     */
    private var timerStartedAt = 0L
    /**
     * True from the keyboard's voice-down callback until the next up, cancel, new down or second
     * pointer.
     */
    private var voiceKeyPressed = false

    val keyboardSurfaceInstanceId: Long get() = keyboard.surfaceInstanceId

    /**
     * Java-style accessor pairs; the fields stay private so only these methods replace a callback,
     * and setting null disables it.
     */
    fun getOnVoiceDown(): ((Long) -> Unit)? = onVoiceDown
    fun setOnVoiceDown(value: ((Long) -> Unit)?) { onVoiceDown = value }
    fun getOnVoiceTap(): (() -> Unit)? = onVoiceTap
    fun setOnVoiceTap(value: (() -> Unit)?) { onVoiceTap = value }
    fun getOnVoiceHoldStart(): (() -> Unit)? = onVoiceHoldStart
    fun setOnVoiceHoldStart(value: (() -> Unit)?) { onVoiceHoldStart = value }
    fun getOnVoiceHoldEnd(): (() -> Unit)? = onVoiceHoldEnd
    fun setOnVoiceHoldEnd(value: (() -> Unit)?) { onVoiceHoldEnd = value }
    fun getOnVoiceHoldCancel(): (() -> Unit)? = onVoiceHoldCancel
    fun setOnVoiceHoldCancel(value: (() -> Unit)?) { onVoiceHoldCancel = value }
    fun getOnVoiceGestureCancelled(): (() -> Unit)? = onVoiceGestureCancelled
    fun setOnVoiceGestureCancelled(value: (() -> Unit)?) { onVoiceGestureCancelled = value }
    fun getOnHoldCancelZoneChanged(): ((Boolean) -> Unit)? = onHoldCancelZoneChanged
    fun setOnHoldCancelZoneChanged(value: ((Boolean) -> Unit)?) { onHoldCancelZoneChanged = value }
    /**
     * Forwards straight to the voice panel; render also calls it with false whenever dictation is
     * no longer active.
     */
    fun setHoldCancelZone(inZone: Boolean) = voicePanel.setHoldCancelZone(inZone)
    fun getOnAssistant(): (() -> Unit)? = onAssistant
    fun setOnAssistant(value: (() -> Unit)?) { onAssistant = value }
    fun getOnTapEnd(): (() -> Unit)? = onTapEnd
    fun setOnTapEnd(value: (() -> Unit)?) { onTapEnd = value }
    fun getOnCancel(): (() -> Unit)? = onCancel
    fun setOnCancel(value: (() -> Unit)?) { onCancel = value }
    fun getOnRetry(): (() -> Unit)? = onRetry
    fun setOnRetry(value: (() -> Unit)?) { onRetry = value }
    fun getOnRecoveryAction(): ((DictationErrorMapper.RecoveryAction) -> Unit)? = onRecoveryAction
    fun setOnRecoveryAction(value: ((DictationErrorMapper.RecoveryAction) -> Unit)?) { onRecoveryAction = value }
    fun getOnDismissError(): (() -> Unit)? = onDismissError
    fun setOnDismissError(value: (() -> Unit)?) { onDismissError = value }
    fun getOnCopyRecovery(): (() -> Unit)? = onCopyRecovery
    fun setOnCopyRecovery(value: (() -> Unit)?) { onCopyRecovery = value }
    fun getOnSwitchKeyboard(): (() -> Unit)? = onSwitchKeyboard
    fun setOnSwitchKeyboard(value: (() -> Unit)?) { onSwitchKeyboard = value }
    fun getOnHideKeyboard(): (() -> Unit)? = onHideKeyboard
    fun setOnHideKeyboard(value: (() -> Unit)?) { onHideKeyboard = value }
    fun getOnDebugDeliveryTest(): (() -> Unit)? = onDebugDeliveryTest
    fun setOnDebugDeliveryTest(value: (() -> Unit)?) { onDebugDeliveryTest = value }

    init {
        orientation = VERTICAL
        setBackgroundColor(XiangduTokens.Colors.keyboard)
        errorText.tag = "ime-error-message"
        errorAction.tag = "ime-error-action"
        errorBar.addView(errorText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        errorBar.addView(
            LinearLayout(context).apply {
                gravity = Gravity.END
                addView(errorAction, LayoutParams(dp(96), dp(48)))
                addView(errorCopyRecovery, LayoutParams(dp(80), dp(48)))
                addView(errorSwitch, LayoutParams(dp(64), dp(48)))
                addView(errorDismiss, LayoutParams(dp(48), dp(48)))
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
        addView(errorBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            marginStart = dp(8)
            marginEnd = dp(8)
            topMargin = dp(8)
        })
        addView(surfaceLayers, LayoutParams(LayoutParams.MATCH_PARENT, dp(281)))
        surfaceLayers.addView(keyboard, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        surfaceLayers.addView(voicePanel, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // A keyboard height change re-runs render with the last state so the frame height follows
        // getPreferredHeightDp while idle.
        keyboard.onHeightChanged = { render(lastState) }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // A second finger while the voice key is held cancels the ongoing gesture.
        if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN && voiceKeyPressed) {
            voiceKeyPressed = false
            val cancel = MotionEvent.obtain(event)
            try {
                cancel.action = MotionEvent.ACTION_CANCEL
                super.dispatchTouchEvent(cancel)
            } finally {
                cancel.recycle()
            }
            return true
        }
        when (event.actionMasked) {
            // Resetting on down happens before super dispatches, so a voice key that sets the flag
            // during this same down keeps it set.
            MotionEvent.ACTION_DOWN -> voiceKeyPressed = false
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> voiceKeyPressed = false
        }
        return super.dispatchTouchEvent(event)
    }

    internal fun bindKeyboardController(controller: KeyboardInputController?) = keyboard.bindController(controller)

    fun setDebugContext(serviceId: String, inputViewId: Long, editorGeneration: Long) =
        keyboard.setDebugContext(serviceId, inputViewId, editorGeneration)

    fun ensureKeyboardRendered(reason: String) = keyboard.ensureKeyboardRendered(reason)

    fun cancelDeleteRepeat() = keyboard.cancelDeleteRepeat()

    fun setEditorInfo(info: EditorInfo?) = keyboard.setEditorInfo(info)

    fun showCandidates(lookup: PinyinLookup) = keyboard.showCandidates(lookup)

    private var sensitive = false

    fun setSensitive(value: Boolean) {
        sensitive = value
        keyboard.setSensitive(value)
        render(lastState)
    }

    fun render(state: DictationState) {
        lastState = state
        // Copy button visibility is updated for every state so it never lingers after a failure is
        // replaced.
        errorCopyRecovery.visibility = if (state is DictationState.Failed && state.hasRecovery) VISIBLE else GONE
        voicePanel.render(state)
        // Example: Listening makes active true, so the frame becomes 356 dp and candidates
        // collapse; Idle or Delivered keeps the keyboard's preferred height.
        val active = state is DictationState.Connecting ||
            state is DictationState.Listening ||
            state is DictationState.Finalizing ||
            state is DictationState.Processing ||
            state is DictationState.Delivering
        val desiredHeight = dp(if (active) 356 else keyboard.preferredHeightDp)
        if (active) keyboard.collapseCandidates()
        // Layout params are reassigned only on a real change, avoiding a layout request on every
        // render.
        if (surfaceLayers.layoutParams.height != desiredHeight) {
            surfaceLayers.layoutParams = surfaceLayers.layoutParams.apply { height = desiredHeight }
        }
        // The keyboard stays visible beneath the voice panel; while active it is hidden from
        // accessibility instead, so focus does not reach keys covered by the panel.
        keyboard.visibility = VISIBLE
        keyboard.importantForAccessibility = if (active) IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS else IMPORTANT_FOR_ACCESSIBILITY_AUTO
        voicePanel.visibility = if (active) VISIBLE else GONE
        errorBar.visibility = if (state is DictationState.Failed && !sensitive) VISIBLE else GONE

        // Leaving an active state resets the ticker and the cancel-zone highlight and re-renders
        // the keyboard before any message is shown.
        if (!active) {
            stopTimer()
            setHoldCancelZone(false)
            keyboard.ensureKeyboardRendered("voice-return")
            if (state is DictationState.Failed) showError(state)
            // A delivered result may carry a notice code; when it maps to text and the field is
            // not sensitive, the error bar is reused to show it with the matching action button.
            if (state is DictationState.Delivered) {
                val notice = DictationErrorMapper.deliveredNoticeFor(state.noticeCode)
                if (notice != null && !sensitive) {
                    errorBar.visibility = VISIBLE
                    errorText.text = notice
                    setRecoveryAction(DictationErrorMapper.actionFor(requireNotNull(state.noticeCode)))
                }
            }
            return
        }
        // Among active states only Listening counts time; Connecting, Finalizing, Processing and
        // Delivering show zero.
        if (state is DictationState.Listening) startTimer(state.startedAtElapsedRealtimeMs) else stopTimer()
    }

    /**
     * Also callable directly, so it sets lastState and layer visibility itself instead of relying
     * on render; in sensitive mode the bar stays hidden and no text or action is set.
     */
    fun showError(state: DictationState.Failed) {
        lastState = state
        errorCopyRecovery.visibility = if (state.hasRecovery) VISIBLE else GONE
        voicePanel.render(state)
        keyboard.visibility = VISIBLE
        keyboard.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_AUTO
        voicePanel.visibility = GONE
        if (sensitive) {
            errorBar.visibility = GONE
            return
        }
        errorBar.visibility = VISIBLE
        // When recovery exists, a second line tells the user the recognized text can be copied by
        // hand.
        errorText.text = state.userMessage + if (state.hasRecovery) "\n可手动复制已识别文字" else ""
        setRecoveryAction(DictationErrorMapper.actionFor(state.code))
    }

    /**
     * A null label from actionLabel hides the action button entirely, leaving only copy, switch
     * and dismiss.
     */
    private fun setRecoveryAction(action: DictationErrorMapper.RecoveryAction) {
        recoveryAction = action
        val label = DictationErrorMapper.actionLabel(action)
        errorAction.text = label ?: ""
        errorAction.contentDescription = label
        errorAction.visibility = if (label == null) GONE else VISIBLE
    }

    /**
     * Downgrading a Failed lastState to Idle keeps later replays of lastState, such as a height
     * change or setSensitive, from reopening the bar.
     */
    fun clearError() {
        errorBar.visibility = GONE
        if (lastState is DictationState.Failed) {
            lastState = DictationState.Idle
            voicePanel.render(lastState)
        }
    }

    /**
     * In edit mode a fixed value is shown and nothing is posted, since a layout preview has no
     * live clock to follow.
     */
    private fun startTimer(startedAt: Long) {
        if (isInEditMode) {
            voicePanel.setElapsedSeconds(7)
            return
        }
        // Repeat renders of the same Listening state keep the existing ticker; a non-positive
        // start instead falls back to the current clock and restarts it.
        if (timerStartedAt == startedAt && startedAt > 0L) return
        stopTimer()
        timerStartedAt = startedAt.takeIf { it > 0L } ?: SystemClock.elapsedRealtime()
        // The first tick runs on a later pass of the view's message loop and then reposts itself.
        voicePanel.post(timerTick)
    }

    /**
     * Clearing timerStartedAt also makes any tick that still runs return without reposting, and
     * the display drops back to zero.
     */
    private fun stopTimer() {
        voicePanel.removeCallbacks(timerTick)
        timerStartedAt = 0L
        voicePanel.setElapsedSeconds(0)
    }

    /**
     * onDetachedFromWindow stopped the ticker and zeroed timerStartedAt, so a reattach while still
     * Listening restarts it from the state's own start time.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (lastState as? DictationState.Listening)?.let { startTimer(it.startedAtElapsedRealtimeMs) }
    }

    override fun onDetachedFromWindow() {
        stopTimer()
        super.onDetachedFromWindow()
    }

    /**
     * Polls every 250 ms and floors to whole seconds: started at 10000 ms, a tick at 13900 ms
     * shows 3. It stops itself once the state leaves Listening or the timer is cleared.
     */
    private val timerTick = object : Runnable {
        override fun run() {
            if (timerStartedAt <= 0L || lastState !is DictationState.Listening) return
            val seconds = ((SystemClock.elapsedRealtime() - timerStartedAt) / 1000L).coerceAtLeast(0L)
            voicePanel.setElapsedSeconds(seconds)
            voicePanel.postDelayed(this, 250L)
        }
    }

    /**
     * Bold keeps the current typeface family and only adds weight.
     */
    private fun label(text: String, size: Float, bold: Boolean) = TextView(context).apply {
        this.text = text
        textSize = size
        gravity = Gravity.CENTER_VERTICAL
        setTextColor(XiangduTokens.Colors.ink)
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    /**
     * The label doubles as the content description unless the caller overrides it; a null state
     * list animator removes the pressed elevation effect, and the 48 dp minimum height matches the
     * row's fixed button height.
     */
    private fun button(text: String, size: Float, action: () -> Unit) = Button(context).apply {
        this.text = text
        textSize = size
        isAllCaps = false
        setPadding(0, 0, 0, 0)
        setTextColor(XiangduTokens.Colors.secondary)
        background = context.xdSurface(XiangduTokens.Colors.surfaceSoft)
        minHeight = dp(48)
        contentDescription = text
        stateListAnimator = null
        setOnClickListener { action() }
    }

    /**
     * Converts through the theme's xdDp extension on this view's context.
     */
    private fun dp(value: Int) = context.xdDp(value)
}
