package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.viewmodel.PersonalizationViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2: a String argument and a primitive boolean, matching the (String, Boolean) function
 * type.
 */
internal class SetSnippetKeyboardEnabledRef(
    receiver: Any,
) : FunctionReferenceImpl(
    2,
    receiver,
    PersonalizationViewModel::class.java,
    "setSnippetKeyboardEnabled",
    "setSnippetKeyboardEnabled(Ljava/lang/String;Z)V",
    0,
),
    (String, Boolean) -> Unit {
    override fun invoke(p0: String, p1: Boolean) {
        (receiver as PersonalizationViewModel).setSnippetKeyboardEnabled(p0, p1)
    }

}
