/*
 * Learning is allowed only for text-class editors without IME_FLAG_NO_PERSONALIZED_LEARNING that
 * SensitiveEditorPolicy does not flag. A null EditorInfo gives false.
 */
package com.pelvavex.xiangdu.keyboard

import android.text.InputType
import android.view.inputmethod.EditorInfo
import com.pelvavex.xiangdu.ime.SensitiveEditorPolicy

object PinyinLearningPolicy {
    fun allows(info: EditorInfo?): Boolean =
        info?.let { editor ->
            editor.inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT &&
                editor.imeOptions and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING == 0 &&
                !SensitiveEditorPolicy.isSensitive(editor.inputType, editor.privateImeOptions)
        } ?: false
}
