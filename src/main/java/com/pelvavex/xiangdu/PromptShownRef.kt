/*
 * Reports to UpdateCoordinator.promptShown through a no-argument function value.
 */
package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.update.UpdateCoordinator

internal class PromptShownRef(
    private val receiver: UpdateCoordinator,
) : () -> Unit {
    override fun invoke() {
        receiver.promptShown()
    }

}
