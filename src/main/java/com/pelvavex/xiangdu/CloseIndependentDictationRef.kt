package com.pelvavex.xiangdu

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument reference to closeIndependentDictation; the receiver must be a MainActivity or
 * invoke throws.
 */
internal class CloseIndependentDictationRef(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "closeIndependentDictation",
    "closeIndependentDictation()V",
    0,
),
    () -> Unit {
    override fun invoke() {
        (receiver as MainActivity).closeIndependentDictation()
    }

}
