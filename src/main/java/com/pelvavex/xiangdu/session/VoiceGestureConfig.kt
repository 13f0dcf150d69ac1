/*
 * Default thresholds are 320 ms of pressing, which separates a tap from a hold, and an upward
 * swipe of 64 dp, which cancels a hold.
 */
package com.pelvavex.xiangdu.session

data class VoiceGestureConfig(
    val holdThresholdMs: Long = 320L,
    val cancelSwipeDistanceDp: Float = 64f
)
