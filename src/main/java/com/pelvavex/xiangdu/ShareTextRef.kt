package com.pelvavex.xiangdu

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The receiver is cast on every call; a receiver that is not a MainActivity throws
 * ClassCastException.
 */
internal class ShareTextRef(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    MainActivity::class.java,
    "shareText",
    "shareText(Ljava/lang/String;)V",
    0,
),
    (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as MainActivity).shareText(p0)
    }

}
