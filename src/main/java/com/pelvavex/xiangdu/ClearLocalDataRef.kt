/*
 * Exposes LocalDataResetCoordinator.clear as a no-argument function; each call invokes clear once.
 */
package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.data.LocalDataResetCoordinator

internal class ClearLocalDataRef(
    private val receiver: LocalDataResetCoordinator,
) : () -> Unit {
    override fun invoke() {
        receiver.clear()
    }

}
