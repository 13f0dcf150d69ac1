/*
 * Forwards to the keyboard controller's onNineKeyPrepared, doing nothing when no controller
 * exists.
 */
package com.pelvavex.xiangdu.ime

internal class NineKeyPreparedNotifier(
    private val service: XiangduInputMethodService
) {
    suspend operator fun invoke() {
        service.keyboardController?.onNineKeyPrepared()
    }
}
