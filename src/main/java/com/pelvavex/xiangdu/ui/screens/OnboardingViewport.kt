/*
 * Value bundle of onboarding page dimensions and top inset, all in Dp.
 */
package com.pelvavex.xiangdu.ui.screens

import androidx.compose.ui.unit.Dp

internal data class OnboardingViewport(
    val pageWidth: Dp,
    val pageHeight: Dp,
    val safeHeight: Dp,
    val topInset: Dp,
)
