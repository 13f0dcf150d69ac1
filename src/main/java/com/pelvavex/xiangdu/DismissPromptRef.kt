package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.update.UpdateCoordinator
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Calls dismissPrompt on the bound UpdateCoordinator; the receiver type is checked only at invoke.
 */
internal class DismissPromptRef(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    UpdateCoordinator::class.java,
    "dismissPrompt",
    "dismissPrompt()V",
    0,
),
    () -> Unit {
    override fun invoke() {
        (receiver as UpdateCoordinator).dismissPrompt()
    }

}
