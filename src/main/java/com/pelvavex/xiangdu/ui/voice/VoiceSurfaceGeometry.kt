package com.pelvavex.xiangdu.ui.voice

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
