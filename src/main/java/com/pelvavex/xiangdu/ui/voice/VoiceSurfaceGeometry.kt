package com.pelvavex.xiangdu.ui.voice

import com.pelvavex.xiangdu.ui.theme.VoiceSurfaceV2Tokens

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
    val compact = height < VoiceSurfaceV2Tokens.compactHeightDp
    val padding = (if (compact) VoiceSurfaceV2Tokens.compactPaddingDp else VoiceSurfaceV2Tokens.verticalPaddingDp).toFloat()
    val dockGap = (if (compact) VoiceSurfaceV2Tokens.compactDockGapDp else VoiceSurfaceV2Tokens.dockGapDp).toFloat()
    val dockTop = height - padding - dockHeight
    val statusTop = dockTop - dockGap - statusHeight
    val heroTop = padding + headerHeight + VoiceSurfaceV2Tokens.headerGapDp
    val heroHeight = statusTop - VoiceSurfaceV2Tokens.statusGapDp - heroTop
    val contentWidth = width - 2 * VoiceSurfaceV2Tokens.horizontalPaddingDp
    val bodySize = minOf(
        VoiceSurfaceV2Tokens.bodyMaxDp.toFloat(),
        heroHeight - VoiceSurfaceV2Tokens.mascotStageExtraDp,
        contentWidth / VoiceSurfaceV2Tokens.mascotStageRatio,
    ).coerceAtLeast(0f)
    return VoiceSurfaceGeometry(padding, padding, heroTop, heroHeight, bodySize, statusTop, dockTop)
}

/** Minutes and seconds, as 01:05. */
fun voiceElapsedText(seconds: Long): String = "%02d:%02d".format(seconds / 60, seconds % 60)
