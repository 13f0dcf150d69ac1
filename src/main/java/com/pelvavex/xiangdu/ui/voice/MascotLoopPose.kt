/*
 * Holds scale, offset, rotation, shadow, side-wave and dot values, and its defaults describe an
 * unshifted, unscaled pose.
 */
package com.pelvavex.xiangdu.ui.voice

internal data class MascotLoopPose(
    val scale: Float = 1f,
    val yDp: Float = 0f,
    val rotation: Float = 0f,
    val shadowScale: Float = 1f,
    val shadowAlpha: Float = .18f,
    val leftWave: Float = .5f,
    val rightWave: Float = .5f,
    val dotsYDp: Float = 0f,
    val dotsAlpha: Float = .6f,
    val dotsScale: Float = 1f
)
