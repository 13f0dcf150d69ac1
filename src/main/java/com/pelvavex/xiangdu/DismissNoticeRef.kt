package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.update.UpdateCoordinator

/**
 * Calls dismissNotice on the bound UpdateCoordinator.
 */
internal class DismissNoticeRef(
    private val receiver: UpdateCoordinator,
) : () -> Unit {
    override fun invoke() {
        receiver.dismissNotice()
    }

}
