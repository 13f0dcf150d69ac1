/*
 * Turns down, move and up touch events into tap and hold decisions, keeping the press start and
 * the hold and cancel flags between calls. A move before any down returns None, and onUp always
 * resets the state for the next press.
 */
package com.pelvavex.xiangdu.session

class VoiceGestureDetector(
    private val config: VoiceGestureConfig = VoiceGestureConfig()
) {
    private var downAtMs: Long? = null
    private var holding = false
    private var cancelled = false

    fun onDown(atMs: Long): VoiceGestureDecision {
        downAtMs = atMs
        holding = false
        cancelled = false
        return VoiceGestureDecision.None
    }

    fun onMove(upwardDistanceDp: Float, atMs: Long): VoiceGestureDecision {
        val down = downAtMs ?: return VoiceGestureDecision.None
        // A hold starts only on a move and is reported once; with a down at 1000 and a move at
        // 1320, the default threshold gives HoldStarted.
        if (!holding && !cancelled && atMs - down >= config.holdThresholdMs) {
            holding = true
            return VoiceGestureDecision.HoldStarted
        }
        // Cancelling needs a started hold, and every later move at or beyond the distance returns
        // HoldCancelled again.
        if (holding && upwardDistanceDp >= config.cancelSwipeDistanceDp) {
            cancelled = true
            return VoiceGestureDecision.HoldCancelled
        }
        return VoiceGestureDecision.None
    }

    fun onUp(atMs: Long): VoiceGestureDecision {
        val pressedMs = downAtMs?.let { atMs - it }
        val decision = when {
            cancelled -> VoiceGestureDecision.HoldCancelled
            holding -> VoiceGestureDecision.HoldEnded
            // Without a hold from onMove, the press time decides: 319 ms gives Tap, while 320 ms
            // or more gives HoldEnded.
            pressedMs != null && pressedMs < config.holdThresholdMs -> VoiceGestureDecision.Tap
            pressedMs != null -> VoiceGestureDecision.HoldEnded
            else -> VoiceGestureDecision.None
        }
        reset()
        return decision
    }

    fun reset() {
        downAtMs = null
        holding = false
        cancelled = false
    }
}
