package com.pelvavex.xiangdu

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Binds the same copyText target as CopyTextRef, with identical arity and descriptor.
 */
internal class CopyTextAltRef(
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
