package com.pelvavex.xiangdu

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 and the descriptor must match copyText(String) on MainActivity.
 */
internal class CopyTextRef(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    MainActivity::class.java,
    "copyText",
    "copyText(Ljava/lang/String;)V",
    0,
),
    (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as MainActivity).copyText(p0)
    }

}
