package com.pelvavex.xiangdu.ui

/**
 * Maps an index to a non-null key; keys should be unique.
 */
private class StyleItemKey2(
    private val key: (StyleChoice) -> Any,
    private val items: List<StyleChoice>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
