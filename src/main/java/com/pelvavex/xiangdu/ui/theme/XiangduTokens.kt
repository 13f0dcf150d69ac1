/*
 * Central table of design values for the app's UI: ARGB colours, text sizes, corner radii,
 * spacing, touch sizes, animation durations, elevation, stroke width and a voice gradient. Sizes
 * are bare Ints with no unit in their type, so each caller applies its own conversion.
 */
package com.pelvavex.xiangdu.ui.theme

@Suppress("unused")
object XiangduTokens {
    object Colors {
        /**
         * Hex literals whose alpha byte is FF exceed Int range and are typed Long in Kotlin, so
         * toInt() turns each into the signed ARGB Int that Android colour APIs take.
         */
        val page = 0xFFF4F7FB.toInt()
        val keyboard = 0xFFF7F9FC.toInt()
        val surface = 0xFFFFFFFF.toInt()
        val surfaceSoft = 0xFFF9FBFE.toInt()
        val ink = 0xFF1F2430.toInt()
        val secondary = 0xFF6F7786.toInt()
        val tertiary = 0xFF9AA3B2.toInt()
        val divider = 0xFFE8ECF2.toInt()
        val border = 0xFFDDE3EC.toInt()
        val brand = 0xFF0C79D8.toInt()
        val voiceBlue = 0xFF4B7CFF.toInt()
        val voicePurple = 0xFF7E6BFF.toInt()
        val voicePink = 0xFFD65B90.toInt()
        val assistant = 0xFF6F75D9.toInt()
        val success = 0xFF4C8B72.toInt()
        val warning = 0xFFB37B35.toInt()
        val error = 0xFFC45D66.toInt()
        val disabled = 0xFFB7BFCA.toInt()
    }

    object Type {
        const val caption = 12
        const val body = 16
        const val candidate = 17
        const val toolbar = 13
        const val voiceKey = 16
        const val key = 19
        const val support = 14
        const val sectionTitle = 18
        const val pageTitle = 24
    }

    object Radius {
        const val card = 18
        const val control = 14
        const val key = 11
        const val pill = 100
        const val voice = 24
    }

    object Spacing {
        const val xxs = 2
        const val xs = 4
        const val sm = 8
        const val md = 12
        const val lg = 16
        const val page = 20
        const val section = 24
        const val open = 32
    }

    object Touch {
        const val minimum = 48
        const val keyboardPanel = 356
    }

    object MotionDuration {
        /**
         * These are Long, matching the Long duration parameters of Android animation APIs.
         */
        const val pressMs = 120L
        const val stateMs = 180L
        const val panelMs = 240L
        const val waveformCycleMs = 840L
        const val processingCycleMs = 1300L
    }

    object Elevation {
        const val key = 0
        const val floating = 2
    }

    object Stroke {
        const val hairline = 1
    }

    object VoiceGradient {
        /**
         * Blue and purple each appear twice. With five evenly spaced stops, blue holds solid from
         * 0 to 0.25 and purple from 0.5 to 0.75, with blends between and pink only at the end.
         */
        val stops = intArrayOf(
            Colors.voiceBlue, Colors.voiceBlue,
            Colors.voicePurple, Colors.voicePurple,
            Colors.voicePink
        )
    }
}
