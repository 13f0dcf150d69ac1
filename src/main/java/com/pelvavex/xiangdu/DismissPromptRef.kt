package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.update.UpdateCoordinator

/**
 * Calls dismissPrompt on the bound UpdateCoordinator.
 */
internal class DismissPromptRef(
    private val receiver: UpdateCoordinator,
) : () -> Unit {
    override fun invoke() {
        receiver.dismissPrompt()
    }

}
