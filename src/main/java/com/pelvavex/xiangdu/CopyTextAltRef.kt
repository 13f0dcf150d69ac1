package com.pelvavex.xiangdu


/**
 * Binds the same copyText target as CopyTextRef.
 */
internal class CopyTextAltRef(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as MainActivity).copyText(p0)
    }

}
