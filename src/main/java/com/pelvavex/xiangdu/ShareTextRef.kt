package com.pelvavex.xiangdu


/**
 * The receiver is cast on every call; a receiver that is not a MainActivity throws
 * ClassCastException.
 */
internal class ShareTextRef(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as MainActivity).shareText(p0)
    }

}
