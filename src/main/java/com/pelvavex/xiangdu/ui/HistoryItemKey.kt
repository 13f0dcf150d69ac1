/*
 * Turns a per-entry key function into an index lookup; an index outside items throws.
 */
package com.pelvavex.xiangdu.ui

import com.pelvavex.xiangdu.data.PlainHistory

private class HistoryItemKey(
    private val key: (PlainHistory) -> Any?,
    private val items: List<PlainHistory>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
