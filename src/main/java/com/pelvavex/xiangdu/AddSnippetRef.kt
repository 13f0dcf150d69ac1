package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.viewmodel.PersonalizationViewModel

/**
 * Forwards the title, the body and the keyboard flag to addSnippet.
 */
internal class AddSnippetRef(
    private val receiver: PersonalizationViewModel,
) : (String, String, Boolean) -> Unit {
    override fun invoke(title: String, body: String, enabled: Boolean) {
        receiver.addSnippet(title, body, enabled)
    }

}
