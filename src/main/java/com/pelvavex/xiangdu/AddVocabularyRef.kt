/*
 * Wraps addVocabulary on a PersonalizationViewModel as a suspend function object that passes the
 * source and preferred strings straight through.
 */
package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.viewmodel.PersonalizationViewModel

/**
 * Suspends like its target, addVocabulary.
 */
internal class AddVocabularyRef(
    private val receiver: PersonalizationViewModel,
) : suspend (String, String) -> Unit {
    override suspend fun invoke(source: String, preferred: String) {
        receiver.addVocabulary(source, preferred)
    }

}
