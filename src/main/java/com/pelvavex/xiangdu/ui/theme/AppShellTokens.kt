/*
 * Holds the shared colours and spacing for the main app pages. Colours are Compose `Color` values.
 * Sizes are plain `Int` dp or sp numbers.
 */
package com.pelvavex.xiangdu.ui.theme

import androidx.compose.ui.graphics.Color

object AppShellTokens {
    val canvas = Color(0xFFFAFBFD)
    val surface = Color(0xFFFFFFFF)
    val surfaceSoft = Color(0xFFF6F8FB)
    val ink = Color(0xFF151A23)
    val secondary = Color(0xFF667184)
    val tertiary = Color(0xFF98A2B2)
    val divider = Color(0xFFE9EDF2)
    val warningSurface = Color(0xFFFFF8EE)
    val dangerSurface = Color(0xFFFFF5F5)

    /**
     * These values carry no unit. Each use site must turn them into dp or sp itself.
     */
    const val screenPaddingDp = 22
    const val groupRadiusDp = 16
    const val groupGapDp = 18
    const val rowMinHeightDp = 60
    const val rowVerticalPaddingDp = 14
    const val sectionGapDp = 30
    const val smallGapDp = 8
    const val pageTitleSp = 30
    const val sectionTitleSp = 19
    const val rowTitleSp = 16
    const val rowSubtitleSp = 14
}
