package com.pelvavex.xiangdu


/**
 * Forwards to copyText(String) on MainActivity.
 */
internal class CopyTextRef(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as MainActivity).copyText(p0)
    }

}
