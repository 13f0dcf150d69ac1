package com.pelvavex.xiangdu

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to MainActivity.finish, so invoking it ends the activity.
 */
internal class FinishRef(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    MainActivity::class.java,
    "finish",
    "finish()V",
    0,
),
    () -> Unit {
    override fun invoke() {
        (receiver as MainActivity).finish()
    }

}
