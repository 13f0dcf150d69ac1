package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.viewmodel.PersonalizationViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Descriptor Z marks the third parameter as a primitive boolean; arity 3 counts the two strings
 * plus it.
 */
internal class AddSnippetRef(
    receiver: Any,
) : FunctionReferenceImpl(
    3,
    receiver,
    PersonalizationViewModel::class.java,
    "addSnippet",
    "addSnippet(Ljava/lang/String;Ljava/lang/String;Z)V",
    0,
),
    (String, String, Boolean) -> Unit {
    override fun invoke(p0: String, p1: String, p2: Boolean) {
        (receiver as PersonalizationViewModel).addSnippet(p0, p1, p2)
    }

}
