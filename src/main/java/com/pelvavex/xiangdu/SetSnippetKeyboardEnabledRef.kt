package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.viewmodel.PersonalizationViewModel

/**
 * A String id and a boolean, matching the (String, Boolean) function type.
 */
internal class SetSnippetKeyboardEnabledRef(
    private val receiver: Any,
) : (String, Boolean) -> Unit {
    override fun invoke(p0: String, p1: Boolean) {
        (receiver as PersonalizationViewModel).setSnippetKeyboardEnabled(p0, p1)
    }

}
