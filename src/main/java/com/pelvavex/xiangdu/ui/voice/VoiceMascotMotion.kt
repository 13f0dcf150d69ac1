/*
 * Holds the mascot's animation timings, maps dictation session states onto mascot states, and
 * computes the one-shot success and error poses from a progress fraction. mascotTransientPose
 * samples keyframe lists through a piecewise-linear helper. Success drives a body track and a
 * sparkle track from one shared progress, and error drives a horizontal shake.
 */
package com.pelvavex.xiangdu.ui.voice

import com.pelvavex.xiangdu.session.DictationState

/**
 * Millisecond timings for the mascot state animations.
 */
internal object VoiceMascotMotion {
    const val idleFloatMs = 3_300
    const val idleBreathMs = 2_900
    const val listeningFloatMs = 3_100
    const val listeningBreathMs = 2_600
    const val processingBreathMs = 3_100
    const val dotsMs = 1_700
    const val successBodyMs = 480
    const val successSparkleMs = 650
    const val errorMs = 300

    const val waveMs = 920
    const val rightWaveDelayMs = 120

    const val crossfadeMs = 160
    const val auxiliaryExitMs = 90
}

/**
 * Maps the dictation session state to the mascot state.
 *
 * Connecting is shown as listening; finalizing and delivering are shown as processing.
 */
internal fun DictationState.toVoiceMascotState(): VoiceMascotState = when (this) {
    DictationState.Idle -> VoiceMascotState.Idle
    is DictationState.Connecting,
    is DictationState.Listening,
    -> VoiceMascotState.Listening
    is DictationState.Finalizing,
    is DictationState.Processing,
    is DictationState.Delivering,
    -> VoiceMascotState.Processing
    is DictationState.Delivered -> VoiceMascotState.Success
    is DictationState.Failed -> VoiceMascotState.Error
}

internal fun mascotTransientPose(state: VoiceMascotState, progress: Float): MascotTransientPose {
    // Progress outside 0..1 is clamped, so callers can overshoot without extrapolating past the
    // keyframes.
    val value = progress.coerceIn(0f, 1f)
    return when (state) {
        VoiceMascotState.Success -> {
            // The body animation is shorter than the sparkle, so it finishes early within the same progress.
            val bodyProgress = (value * VoiceMascotMotion.successSparkleMs / VoiceMascotMotion.successBodyMs)
                .coerceAtMost(1f)
            // At progress 0.5, bodyProgress is 0.5 * 650 / 480 ≈ 0.677, which gives a scale of
            // about 1.029; the body settles at 1 once progress reaches 480 / 650 ≈ 0.738.
            MascotTransientPose(
                scale = interpolate(bodyProgress, floatArrayOf(0.97f, 1.045f, 1f)),
                yDp = interpolate(bodyProgress, floatArrayOf(0f, -3f, 0f)),
                sparkleAlpha = interpolate(value, floatArrayOf(0f, 0.9f, 0f)),
                sparkleScale = interpolate(value, floatArrayOf(0.75f, 1.08f, 1f)),
            )
        }
        // Five keyframes split progress into equal quarters: the shake goes 2dp left, then 2dp
        // right, then 1dp left, and back to rest.
        VoiceMascotState.Error -> MascotTransientPose(
            xDp = interpolate(value, floatArrayOf(0f, -2f, 2f, -1f, 0f)),
        )
        else -> MascotTransientPose()
    }
}

private fun interpolate(progress: Float, values: FloatArray): Float {
    // With three values, progress 0.6 scales to 1.2, which gives 20% of the way from values[1] to
    // values[2]. The array needs at least two entries.
    val scaled = progress * (values.size - 1)
    // The cap keeps index + 1 in range at progress 1, where scaled equals lastIndex and the result
    // is the last value.
    val index = scaled.toInt().coerceAtMost(values.lastIndex - 1)
    val start = values[index]
    val end = values[index + 1]
    return start + (end - start) * (scaled - index)
}
