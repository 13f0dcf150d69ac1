/*
 * Holds the voice panel's colours and sizes. Colours are raw ARGB `Int`s. The two finish colours
 * come from `XiangduTokens.Colors`, so they change with it. Text sizes are `Float` sp, while other
 * sizes are `Int` dp.
 */
package com.pelvavex.xiangdu.ui.theme

object VoiceSurfaceTokens {
    val background = 0xFFF7F9FC.toInt()
    val ink = 0xFF273044.toInt()
    val secondary = 0xFF758095.toInt()
    val cancelFill = 0xFFFCFDFE.toInt()
    val cancelBorder = 0xFFE9EDF4.toInt()
    val finishBlue = XiangduTokens.Colors.voiceBlue
    val finishViolet = XiangduTokens.Colors.voicePurple

    const val horizontalPaddingDp = 20
    const val verticalPaddingDp = 12
    /**
     * The compact values below pair with a smaller 8dp padding and a 4dp dock gap, instead of 12dp
     * and 8dp.
     */
    const val compactHeightDp = 340
    const val compactPaddingDp = 8
    const val headerMinHeightDp = 24
    const val headerGapDp = 4
    const val statusMinHeightDp = 20
    const val statusGapDp = 6
    const val bodyMaxDp = 170
    const val dockWidthDp = 180
    const val dockGapDp = 8
    const val compactDockGapDp = 4
    const val controlCircleDp = 58
    const val controlLabelGapDp = 4
    /**
     * The touch target is 2dp bigger than the 58dp visible circle.
     */
    const val controlTouchDp = 60
    const val controlCentersDp = 100
    const val cancelIconDp = 21
    const val stopIconDp = 18
    /**
     * These three values are unitless multipliers, not dp. Only `mascotStageExtraDp` is a length.
     */
    const val mascotStageRatio = 1.9f
    const val mascotPresentationScale = 1.14f
    const val mascotStageExtraDp = 10

    const val titleSp = 15f
    const val statusSp = 14f
    const val controlLabelSp = 13f
    const val timerSp = 14f
}
