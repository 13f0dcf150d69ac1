/*
 * Compose effect result whose dispose() calls onCloseIndependentDictation, so leaving composition
 * runs that callback.
 */
package com.pelvavex.xiangdu.ui.screens

import androidx.compose.runtime.DisposableEffectResult

private class HomeScreenDisposeEffect(
    private val onCloseIndependentDictation: () -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onCloseIndependentDictation()
    }
}
