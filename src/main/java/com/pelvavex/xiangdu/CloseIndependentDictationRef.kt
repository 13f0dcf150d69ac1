package com.pelvavex.xiangdu


/**
 * Zero-argument reference to closeIndependentDictation; the receiver must be a MainActivity or
 * invoke throws.
 */
internal class CloseIndependentDictationRef(
    private val receiver: Any,
) : () -> Unit {
    override fun invoke() {
        (receiver as MainActivity).closeIndependentDictation()
    }

}
