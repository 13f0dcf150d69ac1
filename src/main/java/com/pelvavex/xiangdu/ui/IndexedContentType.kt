/*
 * Turns an item content-type function into an index lookup over the list.
 */
package com.pelvavex.xiangdu.ui

internal class IndexedContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
