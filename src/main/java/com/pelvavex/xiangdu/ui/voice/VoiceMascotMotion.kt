package com.pelvavex.xiangdu.ui.voice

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
    /**
     * Body is shorter than the sparkle; transient pose progress spans the sparkle duration.
     */
    const val successBodyMs = 480
    const val successSparkleMs = 650
    const val errorMs = 300

    const val waveMs = 920
    /**
     * Offset in milliseconds added to the wave start for the right side.
     */
    const val rightWaveDelayMs = 120

    const val crossfadeMs = 160
    const val auxiliaryExitMs = 90
}
