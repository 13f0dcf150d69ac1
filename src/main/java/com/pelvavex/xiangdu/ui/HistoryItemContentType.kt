/*
 * Turns a per-entry content-type function into an index lookup over a fixed history list.
 */
package com.pelvavex.xiangdu.ui

import com.pelvavex.xiangdu.data.PlainHistory

private class HistoryItemContentType(
    private val contentType: (PlainHistory) -> Any?,
    private val items: List<PlainHistory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
