package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.update.UpdateCoordinator
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument reference whose receiver is the UpdateCoordinator, not MainActivity.
 */
internal class PromptShownRef(
    receiver: Any,
) : FunctionReferenceImpl(
    0,
    receiver,
    UpdateCoordinator::class.java,
    "promptShown",
    "promptShown()V",
    0,
),
    () -> Unit {
    override fun invoke() {
        (receiver as UpdateCoordinator).promptShown()
    }

}
