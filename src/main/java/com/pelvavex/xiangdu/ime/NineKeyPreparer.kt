/*
 * A no-argument function object that calls the service's prepareNineKey when invoked.
 */
package com.pelvavex.xiangdu.ime

internal class NineKeyPreparer(
    private val service: XiangduInputMethodService
) : () -> Unit {
    override fun invoke() {
        service.prepareNineKey()
    }
}
