package com.pelvavex.xiangdu


/**
 * Forwards to shareText(String) on MainActivity.
 */
internal class ShareTextRef(
    private val receiver: MainActivity,
) : (String) -> Unit {
    override fun invoke(text: String) {
        receiver.shareText(text)
    }

}
