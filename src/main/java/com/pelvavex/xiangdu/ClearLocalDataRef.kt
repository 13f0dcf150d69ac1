package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.data.LocalDataResetCoordinator

/**
 * The receiver is a LocalDataResetCoordinator, not the activity; clear takes no arguments.
 */
internal class ClearLocalDataRef(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as LocalDataResetCoordinator).clear()
    }

}
