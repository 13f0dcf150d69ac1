package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.viewmodel.PersonalizationViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Single-argument reference to selectStyle; the String goes straight through with no checks here.
 */
internal class SelectStyleRef(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    PersonalizationViewModel::class.java,
    "selectStyle",
    "selectStyle(Ljava/lang/String;)V",
    0,
),
    (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as PersonalizationViewModel).selectStyle(p0)
    }

}
