package com.pelvavex.xiangdu.keyboard

import android.view.View

/**
 * Function-object form that forwards the view to showLayoutMenu.
 */
internal class ShowLayoutMenuAction(private val surface: NormalKeyboardSurface) : (View) -> Unit {
    override fun invoke(anchor: View) = surface.showLayoutMenu(anchor)
}
