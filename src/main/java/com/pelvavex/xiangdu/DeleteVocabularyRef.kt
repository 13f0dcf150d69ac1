/*
 * Exposes deleteVocabulary on a PersonalizationViewModel as a plain (String) -> Unit, passing the
 * id through unchanged.
 */
package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.viewmodel.PersonalizationViewModel

/**
 * Unlike addVocabulary, deleteVocabulary is not suspending.
 */
internal class DeleteVocabularyRef(
    private val receiver: PersonalizationViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) {
        receiver.deleteVocabulary(id)
    }

}
