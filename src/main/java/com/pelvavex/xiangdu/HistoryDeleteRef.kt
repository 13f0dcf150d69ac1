/*
 * Passes a history entry id to HistoryViewModel.delete through a (String) -> Unit.
 */
package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.viewmodel.HistoryViewModel

internal class HistoryDeleteRef(
    private val receiver: HistoryViewModel,
) : (String) -> Unit {
    override fun invoke(id: String) {
        receiver.delete(id)
    }

}
