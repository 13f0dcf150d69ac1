package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.viewmodel.PersonalizationViewModel

/**
 * Suspends like its target, addVocabulary.
 */
internal class AddVocabularyRef(
    private val receiver: Any,
) : suspend (String, String) -> Unit {
    override suspend fun invoke(p0: String, p1: String) {
        (receiver as PersonalizationViewModel).addVocabulary(p0, p1)
    }

}
