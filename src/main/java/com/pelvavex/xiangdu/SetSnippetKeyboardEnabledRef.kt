package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.viewmodel.PersonalizationViewModel

/**
 * A String id and a boolean, matching the (String, Boolean) function type.
 */
internal class SetSnippetKeyboardEnabledRef(
    private val receiver: PersonalizationViewModel,
) : (String, Boolean) -> Unit {
    override fun invoke(id: String, enabled: Boolean) {
        receiver.setSnippetKeyboardEnabled(id, enabled)
    }

}
