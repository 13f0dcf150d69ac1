/*
 * Picks the home hero's mascot size and vertical gaps. Full spacing is used when everything fits
 * the viewport; otherwise the gaps are tighter and the mascot is clamped to 190–220.
 */
package com.pelvavex.xiangdu.ui.screens

internal data class HomeHeroLayout(
    val mascotSize: Float,
    val beforeHero: Float,
    val afterHero: Float,
    val beforeActions: Float,
    val beforeHint: Float
)

internal fun homeHeroLayout(contentWidth: Float, viewportHeight: Float, nonHeroHeight: Float): HomeHeroLayout {
    /**
     * Always at least 210, so the later clamp range stays valid.
     */
    val requestedMascot = (contentWidth * 0.67f).coerceIn(210f, 250f)
    val standard = HomeHeroLayout(requestedMascot, 24f, 20f, 24f, 20f)
    val standardHome = nonHeroHeight + requestedMascot + 36f + 88f
    if (standardHome <= viewportHeight) return standard

    // Not enough room: shrink the mascot and tighten the spacing
    val smallActions = HomeHeroLayout(requestedMascot, 10f, 12f, 18f, 16f)
    val availableActions = 56f
    /**
     * E.g. viewport 700, non-hero 400: 700-400-36-56 = 208, which lies within 190..220, so the
     * mascot is 208.
     */
    val fittedMascot = (viewportHeight - nonHeroHeight - 36f - availableActions)
        .coerceIn(190f, minOf(requestedMascot, 220f))
    return smallActions.copy(mascotSize = fittedMascot)
}
