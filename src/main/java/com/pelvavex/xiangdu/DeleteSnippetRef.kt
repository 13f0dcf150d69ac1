package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.viewmodel.PersonalizationViewModel

/**
 * Forwards one String to deleteSnippet on the PersonalizationViewModel.
 */
internal class DeleteSnippetRef(
    private val receiver: PersonalizationViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) {
        receiver.deleteSnippet(id)
    }

}
