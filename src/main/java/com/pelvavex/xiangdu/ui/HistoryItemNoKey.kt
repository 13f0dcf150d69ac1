/*
 * Key function that returns null for every history entry, giving no key.
 */
package com.pelvavex.xiangdu.ui

import com.pelvavex.xiangdu.data.PlainHistory

private object HistoryItemNoKey : (PlainHistory) -> Nothing? {
    override fun invoke(item: PlainHistory): Nothing? = null
}
