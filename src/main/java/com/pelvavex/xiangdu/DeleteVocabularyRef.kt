package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.viewmodel.PersonalizationViewModel

/**
 * Unlike addVocabulary, deleteVocabulary is not suspending.
 */
internal class DeleteVocabularyRef(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as PersonalizationViewModel).deleteVocabulary(p0)
    }

}
