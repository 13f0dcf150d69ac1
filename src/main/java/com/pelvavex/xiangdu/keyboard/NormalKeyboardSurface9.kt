package com.pelvavex.xiangdu.keyboard

import android.view.View

/**
 * Forwards to showCandidateMenu, the same as NormalKeyboardSurface10.
 */
internal class NormalKeyboardSurface9(private val surface: NormalKeyboardSurface) : (Int, PinyinLookup, View) -> Unit {
    override fun invoke(p1: Int, p2: PinyinLookup, p3: View) = surface.showCandidateMenu(p1, p2, p3)
}
