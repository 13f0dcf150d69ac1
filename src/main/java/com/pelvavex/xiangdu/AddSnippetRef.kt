package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.viewmodel.PersonalizationViewModel

/**
 * Forwards the title, the body and the keyboard flag to addSnippet.
 */
internal class AddSnippetRef(
    private val receiver: Any,
) : (String, String, Boolean) -> Unit {
    override fun invoke(p0: String, p1: String, p2: Boolean) {
        (receiver as PersonalizationViewModel).addSnippet(p0, p1, p2)
    }

}
