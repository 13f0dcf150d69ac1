/*
 * Lets callers finish MainActivity through a no-argument function value.
 */
package com.pelvavex.xiangdu


internal class FinishRef(
    private val receiver: MainActivity,
) : () -> Unit {
    override fun invoke() {
        receiver.finish()
    }

}
