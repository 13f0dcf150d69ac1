/*
 * Holds the keyboard's colours, dimensions and width rules. `bottomWidths` picks the widths of the
 * six bottom-row keys, called islets here, and the gap between them. The choice depends on how
 * wide the container is. `BottomWidths.spaceAt` then gives the width left over for the space bar.
 */
package com.pelvavex.xiangdu.ui.theme

import kotlin.math.roundToInt

object KeyboardTokens {
    /**
     * Colours are raw ARGB `Int`s for View APIs. Calling `toInt()` on a `Long` literal keeps the
     * same bits, so the value is negative.
     */
    val deck = 0xFFEBEFF4.toInt()
    val alphabetDeck = 0xFFE5EAF1.toInt()
    val letterSurface = 0xFFFFFFFF.toInt()
    val functionSurface = 0xFFDEE5ED.toInt()
    val keyInk = 0xFF171B22.toInt()
    val secondaryInk = 0xFF667182.toInt()
    val disabledInk = 0xFF99A3B0.toInt()
    val voiceDisabledSurface = 0xFFE0E6ED.toInt()

    const val maxContentWidthDp = 480

    const val deckVerticalPaddingDp = 8
    const val deckHorizontalPaddingDp = 4
    const val contextStripHeightDp = 46
    const val rowSlotHeightDp = 49
    const val rowGapDp = 6
    const val letterHeightDp = 45
    const val normalHeightDp = 281
    const val keyRadiusDp = 9
    const val letterRadiusDp = 6

    const val letterHorizontalGapDp = 4
    const val alphabetHorizontalGapDp = 6
    const val alphabetRowGapDp = 11
    const val nineKeyDeleteWidthDp = 48
    const val bottomHeightDp = 54
    const val voiceSizeDp = 54
    const val voiceMarkSizeDp = 28
    const val keyElevationDp = 1

    const val candidateTextSp = 17f
    const val letterTextSp = 22f
    const val functionTextSp = 14f

    /**
     * Takes one fifth of the width, clamped to 48..62. For example 280 gives 56, 400 gives 62 and
     * 200 gives 48.
     */
    fun nineKeySideWidthDp(containerWidthDp: Int): Int =
        (containerWidthDp / 5).coerceIn(48, 62)

    data class BottomWidths(
        val numbers: Int,
        val language: Int,
        val comma: Int,
        val voice: Int,
        val period: Int,
        val enter: Int,
        val gap: Int
    ) {
        // The space bar is the seventh key. Seven keys need six gaps, plus side padding on both
        // edges. For example, at 360dp with the regular set: 360 - 8 - 18 - 242 = 92. This uses
        // the unclamped width, so space widens past 480dp.
        fun spaceAt(containerWidthDp: Int): Int =
            containerWidthDp - deckHorizontalPaddingDp * 2 -
                gap * 6 -
                numbers - language - comma - voice - period - enter
    }

    fun bottomWidths(containerWidthDp: Int): BottomWidths {
        // Widths above 480dp are treated as 480 here, so they fall into the wide set.
        val width = containerWidthDp.coerceAtMost(maxContentWidthDp)
        val compact = intArrayOf(34, 38, 28, 48, 28, 44)
        val regular = intArrayOf(40, 44, 30, 50, 30, 48)
        val wide = intArrayOf(46, 52, 36, 54, 36, 58)

        val islets = when {
            width < 320 -> {
                // Below 320dp, scale the six compact islets by one shared factor.
                val scale = ((width - 80).toFloat() / compact.sum().toFloat())
                    .coerceIn(0.65f, 1f)
                List(6) { index -> (compact[index] * scale).roundToInt() }
            }
            // The fraction goes from 0 at 320 to 1 at 360. At 340 it is 0.5, so `numbers` becomes
            // 37 and `language` becomes 41.
            width <= 360 -> interpolate(compact, regular, (width - 320) / 40f)
            // At 360 the fraction is 0, which gives the regular set. This matches the top end of
            // the previous branch, so widths never jump there.
            width <= 412 -> interpolate(regular, wide, (width - 360) / 52f)
            else -> wide.toList()
        }
        // Below 341dp the gaps shrink to 2, which saves 6dp across the six gaps.
        val gap = if (width <= 340) 2 else 3
        return BottomWidths(
            numbers = islets[0],
            language = islets[1],
            comma = islets[2],
            voice = islets[3],
            period = islets[4],
            enter = islets[5],
            gap = gap
        )
    }

    /**
     * Blends the two arrays linearly, one index at a time, and rounds each result. `to` must be at
     * least as long as `from`.
     */
    private fun interpolate(from: IntArray, to: IntArray, fraction: Float): List<Int> =
        from.indices.map { index ->
            (from[index] + (to[index] - from[index]) * fraction).roundToInt()
        }
}
