package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.viewmodel.PersonalizationViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Unlike addVocabulary, deleteVocabulary is not suspending, so arity stays 1 and it returns void.
 */
internal class DeleteVocabularyRef(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    PersonalizationViewModel::class.java,
    "deleteVocabulary",
    "deleteVocabulary(Ljava/lang/String;)V",
    0,
),
    (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as PersonalizationViewModel).deleteVocabulary(p0)
    }

}
