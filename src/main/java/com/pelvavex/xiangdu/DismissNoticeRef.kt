package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.update.UpdateCoordinator

/**
 * Calls dismissNotice on the bound UpdateCoordinator; the receiver type is checked only at invoke.
 */
internal class DismissNoticeRef(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as UpdateCoordinator).dismissNotice()
    }

}
