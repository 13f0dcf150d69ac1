package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.update.UpdateCoordinator
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calls dismissNotice on the bound UpdateCoordinator; the receiver type is checked only at invoke.
 */
internal class DismissNoticeRef(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    UpdateCoordinator::class.java,
    "dismissNotice",
    "dismissNotice()V",
    0,
),
    () -> Unit {
    override fun invoke() {
        (receiver as UpdateCoordinator).dismissNotice()
    }

}
