/*
 * Picks what the enter key does, and what it shows, for the focused editor from its EditorInfo.
 * resolveEnterAction reads the input class and the multi-line flag and honours the no-enter-action
 * flag. It then maps the action bits to a standard action, a custom label or a newline. keyLabel
 * turns the result into the Chinese key caption.
 */
package com.pelvavex.xiangdu.keyboard

import android.text.InputType
import android.view.inputmethod.EditorInfo

internal object EditorActionResolver {
    fun resolve(info: EditorInfo): ResolvedEditorAction = resolveEnterAction(info)
}

/**
 * A null editor info gives NewlineFallback.
 */
internal fun resolveEnterAction(info: EditorInfo?): ResolvedEditorAction {
    if (info == null) return ResolvedEditorAction.NewlineFallback

    val inputClass =
        info.inputType and InputType.TYPE_MASK_CLASS
    val textClass = inputClass == InputType.TYPE_CLASS_TEXT
    // Multi-line applies only to the text class, so a number field with the flag set is not
    // multi-line.
    val multiline =
        textClass &&
            (info.inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0
    // When the editor asks for no enter action, multi-line text gets Newline and everything else
    // gets NewlineFallback.
    if ((info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
        return if (multiline) {
            ResolvedEditorAction.Newline
        } else {
            ResolvedEditorAction.NewlineFallback
        }
    }

    return when (
        val action =
            info.imeOptions and
                (EditorInfo.IME_MASK_ACTION or EditorInfo.IME_FLAG_NO_ENTER_ACTION)
    ) {
        EditorInfo.IME_ACTION_NONE,
        EditorInfo.IME_ACTION_UNSPECIFIED ->
            info.actionLabel
                ?.takeIf(CharSequence::isNotBlank)
                ?.let { ResolvedEditorAction.Custom(info.actionId, it) }
                ?: if (multiline) {
                    ResolvedEditorAction.Newline
                } else {
                    ResolvedEditorAction.NewlineFallback
                }

        EditorInfo.IME_ACTION_GO,
        EditorInfo.IME_ACTION_SEARCH,
        EditorInfo.IME_ACTION_SEND,
        EditorInfo.IME_ACTION_NEXT,
        EditorInfo.IME_ACTION_DONE,
        EditorInfo.IME_ACTION_PREVIOUS -> ResolvedEditorAction.Standard(action)

        else -> if (multiline) ResolvedEditorAction.Newline else ResolvedEditorAction.NewlineFallback
    }
}

/**
 * Standard actions outside the six listed get the generic enter caption.
 */
internal val ResolvedEditorAction.keyLabel: String
    get() = when (this) {
        is ResolvedEditorAction.Custom -> label.toString()
        is ResolvedEditorAction.Standard -> when (action) {
            EditorInfo.IME_ACTION_GO -> "前往"
            EditorInfo.IME_ACTION_SEARCH -> "搜索"
            EditorInfo.IME_ACTION_SEND -> "发送"
            EditorInfo.IME_ACTION_NEXT -> "下一项"
            EditorInfo.IME_ACTION_DONE -> "完成"
            EditorInfo.IME_ACTION_PREVIOUS -> "上一步"
            else -> "回车"
        }
        ResolvedEditorAction.Newline -> "换行"
        ResolvedEditorAction.NewlineFallback -> "回车"
    }
