package com.pelvavex.xiangdu.keyboard

import android.view.View

/**
 * Function-object form that forwards the view to showLayoutMenu.
 */
internal class NormalKeyboardSurface5(private val surface: NormalKeyboardSurface) : (View) -> Unit {
    override fun invoke(p1: View) = surface.showLayoutMenu(p1)
}
