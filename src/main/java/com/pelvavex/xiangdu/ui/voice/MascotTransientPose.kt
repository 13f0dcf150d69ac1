/*
 * Holds scale, offset and sparkle values, and its defaults leave the sparkle invisible.
 */
package com.pelvavex.xiangdu.ui.voice

internal data class MascotTransientPose(
    val scale: Float = 1f,
    val xDp: Float = 0f,
    val yDp: Float = 0f,
    val sparkleAlpha: Float = 0f,
    val sparkleScale: Float = 1f
)
