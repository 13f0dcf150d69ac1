package com.pelvavex.xiangdu.ui.voice

import com.pelvavex.xiangdu.ui.theme.VoiceSurfaceTokens

/**
 * All values are in dp. The surface multiplies them by display density when it lays out its
 * children.
 */
data class VoiceSurfaceGeometry(
    val padding: Float,
    val headerTop: Float,
    val heroTop: Float,
    val heroHeight: Float,
    val bodySize: Float,
    val statusTop: Float,
    val dockTop: Float,
)

/**
 * Places the header at the top, the dock at the bottom and the status just above the dock; the
 * hero takes what is left between them. Short surfaces use the compact insets.
 */
fun voiceSurfaceGeometry(width: Float, height: Float, headerHeight: Float, statusHeight: Float, dockHeight: Float): VoiceSurfaceGeometry {
    val compact = height < VoiceSurfaceTokens.compactHeightDp
    val padding = (if (compact) VoiceSurfaceTokens.compactPaddingDp else VoiceSurfaceTokens.verticalPaddingDp).toFloat()
    val dockGap = (if (compact) VoiceSurfaceTokens.compactDockGapDp else VoiceSurfaceTokens.dockGapDp).toFloat()
    val dockTop = height - padding - dockHeight
    val statusTop = dockTop - dockGap - statusHeight
    val heroTop = padding + headerHeight + VoiceSurfaceTokens.headerGapDp
    val heroHeight = statusTop - VoiceSurfaceTokens.statusGapDp - heroTop
    val contentWidth = width - 2 * VoiceSurfaceTokens.horizontalPaddingDp
    val bodySize = minOf(
        VoiceSurfaceTokens.bodyMaxDp.toFloat(),
        heroHeight - VoiceSurfaceTokens.mascotStageExtraDp,
        contentWidth / VoiceSurfaceTokens.mascotStageRatio,
    ).coerceAtLeast(0f)
    return VoiceSurfaceGeometry(padding, padding, heroTop, heroHeight, bodySize, statusTop, dockTop)
}

/** Minutes and seconds, as 01:05. */
fun voiceElapsedText(seconds: Long): String = "%02d:%02d".format(seconds / 60, seconds % 60)
