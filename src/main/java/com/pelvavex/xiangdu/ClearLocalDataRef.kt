package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.data.LocalDataResetCoordinator
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The receiver is a LocalDataResetCoordinator, not the activity; clear takes no arguments.
 */
internal class ClearLocalDataRef(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    LocalDataResetCoordinator::class.java,
    "clear",
    "clear()V",
    0,
),
    () -> Unit {
    override fun invoke() {
        (receiver as LocalDataResetCoordinator).clear()
    }

}
