package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.viewmodel.PersonalizationViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Forwards one String to deleteSnippet; the receiver must be a PersonalizationViewModel or the
 * cast throws.
 */
internal class DeleteSnippetRef(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    PersonalizationViewModel::class.java,
    "deleteSnippet",
    "deleteSnippet(Ljava/lang/String;)V",
    0,
),
    (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as PersonalizationViewModel).deleteSnippet(p0)
    }

}
