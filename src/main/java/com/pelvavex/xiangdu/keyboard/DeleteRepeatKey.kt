/*
 * Image button that gives a normal click on a quick tap and, when held, calls onRepeatDelete again
 * and again after a delay. A down event arms the repeat task. Moving past the touch slop, a second
 * pointer, cancel, release or detach all go through cancelGesture, which clears the tracked
 * pointer and bumps a generation counter so that a running tick does not reschedule into a new
 * gesture.
 */
package com.pelvavex.xiangdu.keyboard

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.ImageButton

internal class DeleteRepeatKey(context: Context) : ImageButton(context) {
    /**
     * Any result other than true stops the repeat and ends the gesture; a null callback also stops
     * it on the first tick.
     */
    var onRepeatDelete: (() -> Boolean)? = null

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val repeatTask =
        object : Runnable {
            override fun run() {
                // A tick that runs after the gesture was cancelled does nothing.
                if (pointerId == MotionEvent.INVALID_POINTER_ID) return

                val generation = repeatGeneration
                // Set before the callback so that the later ACTION_UP sees that a repeat happened
                // and skips the click.
                repeating = true
                if (onRepeatDelete?.invoke() != true) {
                    cancelGesture()
                    return
                }
                // Only reschedule if no new gesture started while deleting.
                if (generation == repeatGeneration && pointerId != MotionEvent.INVALID_POINTER_ID) {
                    postDelayed(this, REPEAT_INTERVAL_MS)
                }
            }
        }

    private var pointerId = MotionEvent.INVALID_POINTER_ID
    private var repeating = false
    /**
     * Bumped on every cancelGesture; a tick compares it before and after its callback.
     */
    private var repeatGeneration = 0L

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                cancelGesture()
                pointerId = event.getPointerId(0)
                isPressed = true
                // Keeps a scrolling parent from taking over the hold.
                parent?.requestDisallowInterceptTouchEvent(true)
                postDelayed(repeatTask, HOLD_DELAY_MS)
            }
            // A second finger ends the gesture, and the later release then gives no click.
            MotionEvent.ACTION_POINTER_DOWN -> cancelGesture()
            MotionEvent.ACTION_POINTER_UP -> {
                val actionPointerId = event.getPointerId(event.actionIndex)
                if (actionPointerId == pointerId) cancelGesture()
            }
            MotionEvent.ACTION_MOVE -> {
                val index = event.findPointerIndex(pointerId)
                // The slop allows slight drift past the edges: with slop 8, a pointer at x = width
                // + 5 still counts as inside. A missing pointer counts as outside.
                val outside =
                    index < 0 ||
                        event.getX(index) < -touchSlop ||
                        event.getX(index) > width + touchSlop ||
                        event.getY(index) < -touchSlop ||
                        event.getY(index) > height + touchSlop
                if (outside) cancelGesture()
            }
            MotionEvent.ACTION_UP -> {
                // Only a release of the tracked pointer before any repeat tick counts as a tap;
                // this is read before cancelGesture resets both fields.
                val shouldClick = event.getPointerId(event.actionIndex) == pointerId && !repeating
                cancelGesture()
                if (shouldClick) performClick()
            }
            MotionEvent.ACTION_CANCEL -> cancelGesture()
        }
        // Every event is consumed, so all touch handling stays in this view.
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    fun cancelGesture() {
        removeCallbacks(repeatTask)
        pointerId = MotionEvent.INVALID_POINTER_ID
        repeating = false
        isPressed = false
        repeatGeneration += 1L
        parent?.requestDisallowInterceptTouchEvent(false)
    }

    override fun onDetachedFromWindow() {
        cancelGesture()
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * The first repeated delete comes after 375 ms of holding, then one follows every 60 ms.
         */
        const val HOLD_DELAY_MS = 375L
        const val REPEAT_INTERVAL_MS = 60L
    }
}
