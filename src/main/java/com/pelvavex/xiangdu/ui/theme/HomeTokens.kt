/*
 * Holds the colours, spacing and text sizes for the home page. Compose `Color` values sit next to
 * plain `Int` dp and sp numbers. Each text size comes paired with a line height.
 */
package com.pelvavex.xiangdu.ui.theme

import androidx.compose.ui.graphics.Color

object HomeTokens {
    val canvas = Color(0xFFFCFCFE)
    val ink = Color(0xFF202738)
    val secondary = Color(0xFF717C90)
    val brand = Color(0xFF2176D5)
    val assistantSurface = Color(0xFFF3F1FB)
    val navSelectedSurface = Color(0xFFECF4FF)
    /**
     * The three atmosphere colours are pale blue, violet and pink tints, kept as a separate set
     * from the surface colours above.
     */
    val atmosphereBlue = Color(0xFFF1F6FF)
    val atmosphereViolet = Color(0xFFF6F2FC)
    val atmospherePink = Color(0xFFFCF6FA)

    const val heroExtraHeightDp = 36
    const val headerGapDp = 8
    const val messageGapDp = 12
    const val actionGapDp = 12
    const val pageTopDp = 20
    const val pageBottomDp = 20
    const val pagePaddingDp = 22
    const val actionRadiusDp = 24
    const val actionPaddingDp = 16
    const val actionIconDp = 24
    const val actionIconGapDp = 12
    const val actionTextGapDp = 6
    const val stackedActionMinHeightDp = 94
    const val logoHeightDp = 38
    /**
     * Each size has a matching line height, e.g. a 28sp title on a 38sp line, leaving 10sp of
     * leading.
     */
    const val titleSp = 28
    const val titleLineHeightSp = 38
    const val subtitleSp = 16
    const val subtitleLineHeightSp = 24
    const val actionTitleSp = 17
    const val actionTitleLineHeightSp = 24
    const val actionSubtitleSp = 14
    const val actionSubtitleLineHeightSp = 20
    const val navHeightDp = 64
}
