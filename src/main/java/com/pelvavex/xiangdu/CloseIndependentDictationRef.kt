package com.pelvavex.xiangdu


/**
 * Zero-argument reference to closeIndependentDictation on MainActivity.
 */
internal class CloseIndependentDictationRef(
    private val receiver: MainActivity,
) : () -> Unit {
    override fun invoke() {
        receiver.closeIndependentDictation()
    }

}
