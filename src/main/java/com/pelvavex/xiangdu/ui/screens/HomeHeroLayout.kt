package com.pelvavex.xiangdu.ui.screens

/**
 * Mascot size plus the four vertical gaps around hero, actions and hint.
 */
internal data class HomeHeroLayout(
    val mascotSize: Float,
    val beforeHero: Float,
    val afterHero: Float,
    val beforeActions: Float,
    val beforeHint: Float
)
