package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.viewmodel.PersonalizationViewModel

/**
 * Forwards one String to deleteSnippet; the receiver must be a PersonalizationViewModel or the
 * cast throws.
 */
internal class DeleteSnippetRef(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as PersonalizationViewModel).deleteSnippet(p0)
    }

}
