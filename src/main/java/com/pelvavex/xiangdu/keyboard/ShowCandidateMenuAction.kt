package com.pelvavex.xiangdu.keyboard

import android.view.View

/**
 * Forwards its arguments unchanged to showCandidateMenu.
 */
internal class ShowCandidateMenuAction(private val surface: NormalKeyboardSurface) : (Int, PinyinLookup, View) -> Unit {
    override fun invoke(index: Int, expected: PinyinLookup, anchor: View) = surface.showCandidateMenu(index, expected, anchor)
}
