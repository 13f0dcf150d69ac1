package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.viewmodel.PersonalizationViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity is 3 because the suspend target also takes a Continuation, which the descriptor lists, and
 * it returns Object.
 */
internal class AddVocabularyRef(
    receiver: Any,
) : FunctionReferenceImpl(
    3,
    receiver,
    PersonalizationViewModel::class.java,
    "addVocabulary",
    "addVocabulary(Ljava/lang/String;Ljava/lang/String;Lkotlin/coroutines/Continuation;)Ljava/lang/Object;",
    0,
),
    suspend (String, String) -> Unit {
    override suspend fun invoke(p0: String, p1: String) {
        (receiver as PersonalizationViewModel).addVocabulary(p0, p1)
    }

}
