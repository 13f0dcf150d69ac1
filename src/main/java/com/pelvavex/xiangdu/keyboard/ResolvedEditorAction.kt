/*
 * Closed set of editor actions: a standard action code, a labelled custom id, or either of two
 * newline variants.
 */
package com.pelvavex.xiangdu.keyboard

sealed interface ResolvedEditorAction {
    data class Standard(val action: Int) : ResolvedEditorAction

    data class Custom(val actionId: Int, val label: CharSequence) : ResolvedEditorAction

    data object Newline : ResolvedEditorAction

    data object NewlineFallback : ResolvedEditorAction
}
