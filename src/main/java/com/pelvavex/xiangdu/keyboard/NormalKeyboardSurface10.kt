package com.pelvavex.xiangdu.keyboard

import android.view.View

/**
 * Function-object form that forwards its arguments unchanged to showCandidateMenu.
 */
internal class NormalKeyboardSurface10(private val surface: NormalKeyboardSurface) : (Int, PinyinLookup, View) -> Unit {
    override fun invoke(p1: Int, p2: PinyinLookup, p3: View) = surface.showCandidateMenu(p1, p2, p3)
}
