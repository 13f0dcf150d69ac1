package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.update.UpdateCoordinator

/**
 * Calls dismissPrompt on the bound UpdateCoordinator; the receiver type is checked only at invoke.
 */
internal class DismissPromptRef(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as UpdateCoordinator).dismissPrompt()
    }

}
