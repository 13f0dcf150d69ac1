package com.pelvavex.xiangdu


/**
 * Forwards to copyText(String) on MainActivity.
 */
internal class CopyTextRef(
    private val receiver: MainActivity,
) : (String) -> Unit {
    override fun invoke(text: String) {
        receiver.copyText(text)
    }

}
