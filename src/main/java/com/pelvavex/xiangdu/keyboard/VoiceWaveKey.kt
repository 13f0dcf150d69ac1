/*
 * Draws a voice key with a centred spectrum icon and turns a single-pointer touch into tap,
 * hold-to-talk and swipe-up-to-cancel callbacks. ACTION_DOWN starts the VoiceGestureDetector and
 * posts a runnable that asks it for a hold decision after holdThresholdMs. Moves feed upward drag
 * in dp to the detector, and ACTION_UP resolves the final decision. handleDecision turns
 * HoldStarted and HoldCancelled into flags and callbacks, while clearGestureState and
 * terminateGesture tear everything down on extra pointers, cancel, disable or detach.
 * gestureSequence acts as a generation counter, so a stale posted runnable never acts on a later
 * gesture.
 */
package com.pelvavex.xiangdu.keyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.widget.Button

import com.pelvavex.xiangdu.R
import com.pelvavex.xiangdu.session.VoiceGestureConfig
import com.pelvavex.xiangdu.session.VoiceGestureDecision
import com.pelvavex.xiangdu.session.VoiceGestureDetector
import com.pelvavex.xiangdu.ui.theme.KeyboardTokens
import com.pelvavex.xiangdu.ui.theme.xdDp
import com.pelvavex.xiangdu.ui.theme.xdSurface

open class VoiceWaveKey(
    context: Context,
    private val config: VoiceGestureConfig = VoiceGestureConfig(),
) : Button(context) {
    /**
     * Receives the eventTime of the ACTION_DOWN that began the gesture.
     */
    var onVoiceDown: ((Long) -> Unit)? = null
    var onHoldVoiceStart: (() -> Unit)? = null
    var onHoldVoiceEnd: (() -> Unit)? = null
    var onHoldVoiceCancel: (() -> Unit)? = null
    var onTapVoice: (() -> Unit)? = null
    var onGestureCancelled: (() -> Unit)? = null
    /**
     * Called with true when the cancel zone becomes armed during a hold, and with false whenever
     * an armed gesture is cleared.
     */
    var onHoldCancelZoneChanged: ((Boolean) -> Unit)? = null

    /**
     * Raw screen Y is used so the drag distance does not depend on where the view sits.
     */
    private var downRawY = 0f
    private val detector = VoiceGestureDetector(config)
    private var activePointerId = MotionEvent.INVALID_POINTER_ID
    private var pendingHold: Runnable? = null
    private var holdStarted = false
    private var holdCancelArmed = false
    /**
     * Incremented on every down and on every clear, so the value a runnable captured no longer
     * matches once its gesture ends.
     */
    private var gestureSequence = 0L
    /**
     * mutate() lets onDraw change the alpha without affecting other users of the same drawable.
     */
    private val spectrumMark: Drawable? =
        context.getDrawable(R.drawable.voice_spectrum_symbol)?.mutate()

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        contentDescription = if (isEnabled) "语音输入，点按开始或按住说话" else "语音输入不可用"
        invalidate()
    }

    fun setVisualEnabled(enabled: Boolean) {
        // Setting isEnabled triggers drawableStateChanged, which updates the accessibility
        // description to match.
        isEnabled = enabled
        background = context.xdSurface(
            fill = if (enabled) KeyboardTokens.letterSurface else KeyboardTokens.voiceDisabledSurface,
            radiusDp = 27,
        )
        invalidate()
    }

    init {
        text = ""
        isAllCaps = false
        setPadding(0, 0, 0, 0)
        background = context.xdSurface(KeyboardTokens.letterSurface, radiusDp = 27)
        elevation = context.xdDp(1).toFloat()
        contentDescription = "语音输入，点按开始或按住说话"
        // Removing the state list animator keeps the fixed 1dp elevation from changing on press.
        stateListAnimator = null
        // Clearing all minimum sizes lets the key shrink below the default Button dimensions.
        minHeight = 0
        minimumHeight = 0
        minWidth = 0
        minimumWidth = 0
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val mark = spectrumMark ?: return
        val size = context.xdDp(28)
        // Centres a 28dp square. For example, with width 100px and size 56px, left is 22px.
        val left = (width - size) / 2
        val top = (height - size) / 2
        mark.alpha = if (isEnabled) 255 else 90
        mark.setBounds(left, top, left + size, top + size)
        mark.draw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled key cancels any tracked gesture with notification and does not consume the
        // event.
        if (!isEnabled) {
            terminateGesture(notify = true)
            return false
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A second down while a pointer is still tracked ends the old gesture and swallows
                // this down without starting a new one.
                if (activePointerId != MotionEvent.INVALID_POINTER_ID) {
                    terminateGesture(notify = true)
                    return true
                }
                // Stops the parent from intercepting moves so that upward drags reach this view.
                parent?.requestDisallowInterceptTouchEvent(true)
                downRawY = event.rawY
                holdStarted = false
                holdCancelArmed = false
                activePointerId = event.getPointerId(0)
                gestureSequence += 1
                val generation = gestureSequence
                detector.onDown(event.eventTime)
                // Only fire the hold check if the same gesture is still in progress.
                val runnable = Runnable {
                    // Acts only if no clear or new down has changed the generation. It then
                    // queries the detector with zero drag at the current time.
                    if (gestureSequence == generation &&
                        activePointerId != MotionEvent.INVALID_POINTER_ID &&
                        isEnabled
                    ) {
                        handleDecision(detector.onMove(0f, SystemClock.uptimeMillis()), 0f)
                    }
                }
                pendingHold = runnable
                postDelayed(runnable, config.holdThresholdMs)
                isPressed = true
                onVoiceDown?.invoke(event.eventTime)
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                if (activePointerId == MotionEvent.INVALID_POINTER_ID) return true
                // A second pointer, or losing the tracked pointer, aborts the whole gesture.
                if (event.pointerCount != 1 || event.findPointerIndex(activePointerId) < 0) {
                    terminateGesture(notify = true)
                    return true
                }
                // Only upward drag counts. For example, a down at rawY 800 and a move to 680 at
                // density 2.0 gives 60dp, and downward movement clamps to 0.
                val dragDp = ((downRawY - event.rawY) / resources.displayMetrics.density)
                    .coerceAtLeast(0f)
                handleDecision(detector.onMove(dragDp, event.eventTime), dragDp)
                return true
            }

            MotionEvent.ACTION_UP -> {
                if (activePointerId == MotionEvent.INVALID_POINTER_ID) return true
                if (event.pointerCount != 1 || event.getPointerId(event.actionIndex) != activePointerId) {
                    terminateGesture(notify = true)
                    return true
                }
                val decision = detector.onUp(event.eventTime)
                // If the detector reports HoldEnded before the posted runnable ever started the
                // hold, the start and end callbacks fire back to back.
                val shouldStartHold = decision == VoiceGestureDecision.HoldEnded && !holdStarted
                val startHold = if (shouldStartHold) onHoldVoiceStart else null
                val completion = when {
                    decision == VoiceGestureDecision.Tap -> onTapVoice
                    decision == VoiceGestureDecision.HoldEnded -> onHoldVoiceEnd
                    // A cancelled hold reports only if the hold had actually started. Otherwise
                    // the gesture ends silently.
                    decision == VoiceGestureDecision.HoldCancelled && holdStarted -> onHoldVoiceCancel
                    else -> null
                }
                if (shouldStartHold) {
                    performHoldHaptic()
                }
                // Callbacks were captured above so that state is reset before any of them runs.
                // Order: haptic, clear, cancel-zone off, click, hold start, then completion.
                val clearedCancelZone = clearGestureState()
                if (clearedCancelZone) {
                    onHoldCancelZoneChanged?.invoke(false)
                }
                if (decision == VoiceGestureDecision.Tap) {
                    performClick()
                }
                startHold?.invoke()
                completion?.invoke()
                return true
            }

            MotionEvent.ACTION_POINTER_UP,
            MotionEvent.ACTION_CANCEL,
            MotionEvent.ACTION_POINTER_DOWN,
            -> {
                terminateGesture(notify = true)
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    fun cancelGesture() {
        terminateGesture(notify = true)
    }

    /**
     * Reports the click as handled whatever the superclass returns.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onDetachedFromWindow() {
        // Flags are read before clearGestureState resets them, and the callbacks run after
        // super.onDetachedFromWindow.
        val cancelled = activePointerId != MotionEvent.INVALID_POINTER_ID
        val wasArmed = holdCancelArmed
        clearGestureState()
        super.onDetachedFromWindow()
        if (wasArmed) {
            onHoldCancelZoneChanged?.invoke(false)
        }
        if (cancelled) {
            onGestureCancelled?.invoke()
        }
    }

    /**
     * Removes the pending hold runnable, bumps the generation so that a runnable already queued is
     * ignored, resets the detector and flags, and returns whether the cancel zone had been armed.
     */
    private fun clearGestureState(): Boolean {
        pendingHold?.let(::removeCallbacks)
        pendingHold = null
        gestureSequence += 1
        activePointerId = MotionEvent.INVALID_POINTER_ID
        detector.reset()
        holdStarted = false
        val wasArmed = holdCancelArmed
        holdCancelArmed = false
        isPressed = false
        parent?.requestDisallowInterceptTouchEvent(false)
        return wasArmed
    }

    private fun terminateGesture(notify: Boolean) {
        // Does nothing when no gesture is tracked, so repeated calls are harmless.
        if (activePointerId == MotionEvent.INVALID_POINTER_ID) {
            return
        }
        val wasHolding = holdStarted
        val wasArmed = holdCancelArmed
        // onGestureCancelled takes priority. Without it, onHoldVoiceCancel runs only if a hold had
        // started, and nothing runs when notify is false.
        val callback = if (notify) onGestureCancelled ?: if (wasHolding) onHoldVoiceCancel else null else null
        clearGestureState()
        if (wasArmed) {
            onHoldCancelZoneChanged?.invoke(false)
        }
        callback?.invoke()
    }

    private fun handleDecision(decision: VoiceGestureDecision, dragDp: Float) {
        when (decision) {
            VoiceGestureDecision.HoldStarted -> {
                // Starts a hold at most once per gesture.
                if (!holdStarted && activePointerId != MotionEvent.INVALID_POINTER_ID) {
                    holdStarted = true
                    // If the finger is already past cancelSwipeDistanceDp when the hold begins,
                    // the detector is re-queried with the same drag. The zone is armed before the
                    // start callback fires.
                    if (dragDp >= config.cancelSwipeDistanceDp &&
                        detector.onMove(dragDp, SystemClock.uptimeMillis()) ==
                        VoiceGestureDecision.HoldCancelled
                    ) {
                        holdCancelArmed = true
                    }
                    performHoldHaptic()
                    if (holdCancelArmed) {
                        onHoldCancelZoneChanged?.invoke(true)
                    }
                    onHoldVoiceStart?.invoke()
                }
            }

            VoiceGestureDecision.HoldCancelled -> {
                // Notifies only on the first arming. Nothing in this class disarms the zone until
                // the gesture is cleared.
                if (!holdCancelArmed) {
                    holdCancelArmed = true
                    onHoldCancelZoneChanged?.invoke(true)
                }
            }

            else -> Unit
        }
    }

    /**
     * Open so that subclasses can replace or suppress the hold haptic.
     */
    protected open fun performHoldHaptic() {
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
    }
}
