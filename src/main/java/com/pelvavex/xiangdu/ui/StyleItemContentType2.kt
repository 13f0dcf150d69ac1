package com.pelvavex.xiangdu.ui

/**
 * Maps a list index to the caller's content type for that style.
 */
private class StyleItemContentType2(
    private val contentType: (StyleChoice) -> Any?,
    private val items: List<StyleChoice>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
