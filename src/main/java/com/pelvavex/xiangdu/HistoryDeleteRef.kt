package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.viewmodel.HistoryViewModel

/**
 * Bound to a HistoryViewModel; the String argument is passed unchanged to delete.
 */
internal class HistoryDeleteRef(
    private val receiver: Any,
) : (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as HistoryViewModel).delete(p0)
    }

}
