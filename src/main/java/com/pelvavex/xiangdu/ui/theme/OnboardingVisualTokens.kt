/*
 * Holds the onboarding screens' colours, text sizes and layout sizes. They cover the logo, the
 * consent page, and a list of steps, each with a prefix and a trailing area. Colours are Compose
 * `Color` values. Sizes are plain numbers, and some are fractions or ratios rather than dp or sp.
 */
package com.pelvavex.xiangdu.ui.theme

import androidx.compose.ui.graphics.Color

object OnboardingVisualTokens {
    val background = Color(0xFFFAFBFD)
    val ink = Color(0xFF111827)
    val body = Color(0xFF66758A)
    val secondary = Color(0xFF7A879B)
    val brandBlue = Color(0xFF0C79D8)

    val disabledSurface = Color(0xFFEDF2F8)
    val disabledInk = Color(0xFF9AA8BA)
    val completedSurface = Color(0xFFE8EEF5)
    val completedInk = Color(0xFF667A96)
    val enableSloganInk = Color(0xFF5B6F8D)

    /**
     * These are soft tints named after three corners. The upper-right corner has one pair and the
     * two lower corners have two each.
     */
    val upperRightBlue = Color(0xFFF0F2FF)
    val upperRightPurple = Color(0xFFF3EFFF)
    val lowerLeftPurple = Color(0xFFF7EFFF)
    val lowerLeftSoft = Color(0xFFFCF8FF)
    val lowerRightBlue = Color(0xFFEEF5FF)
    val lowerRightSoft = Color(0xFFF8FBFF)

    /**
     * The title line height is given separately from `consentTitleSp`, which sits further down.
     */
    const val consentTitleLineHeightSp = 38
    const val stepLabelSp = 17
    const val stepLabelLineHeightSp = 24
    const val stepHeightDp = 64
    const val stepPrefixWidthDp = 64
    const val stepTrailingWidthDp = 16
    const val stepGapDp = 16
    const val stepTextGapDp = 10

    const val buttonLabelSp = 18
    const val agreementSp = 14
    const val agreementLineHeightSp = 24
    const val agreementWidthDp = 250
    const val enableSubtitleSp = 23
    const val enableSubtitleLineHeightSp = 32

    // Logo mark and wordmark geometry.
    const val symbolSizeDp = 84
    const val wordmarkWidthDp = 190
    /**
     * These two numbers set only the wordmark's proportions. At 190dp wide, the height is 190 ×
     * 389 / 962 ≈ 76.8dp.
     */
    const val wordmarkAspectRatioWidth = 962f
    const val wordmarkAspectRatioHeight = 389f
    const val wordmarkCenterFraction = 0.325f
    const val logoSloganGapDp = 30
    const val enableSloganHorizontalPaddingDp = 16
    /**
     * Letter spacing is a `Float` in sp, unlike the `Int` sizes around it.
     */
    const val enableSloganLetterSpacingSp = 0.30f

    const val consentTitleSp = 30
    const val consentTitleAnchorHeightDp = 38
    const val consentBodySp = 16
    const val consentBodyLineHeightSp = 27
    const val consentHorizontalMarginDp = 30
    const val consentBodyWidthDp = 312
    const val consentBodyGapDp = 32

    const val consentTitleGapDp = 46

    /**
     * These fractions are unitless, not dp. Each one must be multiplied by some measured length
     * before use.
     */
    const val consentAgreementTopFraction = 0.69f
    const val consentSpectrumCenterFraction = 0.29f
    const val consentActionGapDp = 22
    const val primaryButtonHeightDp = 60
    const val declineHeightDp = 48
    const val declineTextSp = 16
    const val declineBottomSpaceDp = 20
    const val chevronSp = 22
    const val chevronLineHeightSp = 24
    const val agreementToActionGapDp = 62

    const val stepHorizontalMarginDp = 32
    const val stepGroupTopFraction = 0.65f
    /**
     * At this width there is a set of compact step values. The prefix goes from 64 to 56, the text
     * gap from 10 to 8, and the content padding from 20 to 12.
     */
    const val stepCompactBreakpointDp = 360
    const val stepCompactPrefixWidthDp = 56
    const val stepCompactTextGapDp = 8
    const val stepCompactContentHorizontalPaddingDp = 12
    const val stepContentHorizontalPaddingDp = 20
    const val pillRadiusDp = 32
}
