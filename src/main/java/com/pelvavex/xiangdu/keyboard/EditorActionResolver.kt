package com.pelvavex.xiangdu.keyboard

import android.view.inputmethod.EditorInfo

/**
 * Entry point for a non-null EditorInfo. Delegates to resolveEnterAction.
 */
internal object EditorActionResolver {
    fun resolve(info: EditorInfo): ResolvedEditorAction = resolveEnterAction(info)
}
