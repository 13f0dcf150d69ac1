/*
 * Five string route constants; each value is its constant's name in lowercase.
 */
package com.pelvavex.xiangdu.ui.navigation

internal object XiangduRoutes {
    const val HOME = "home"
    const val HISTORY = "history"
    const val PERSONALIZATION = "personalization"
    const val ABOUT = "about"
    const val MINE = "mine"
}
