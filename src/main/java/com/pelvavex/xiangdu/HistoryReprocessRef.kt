package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.data.PlainHistory
import com.pelvavex.xiangdu.network.DictationResult
import com.pelvavex.xiangdu.viewmodel.HistoryViewModel

/**
 * Takes the history entry and the callback that receives the reprocessed result.
 */
internal class HistoryReprocessRef(
    private val receiver: Any,
) : (PlainHistory, (DictationResult) -> Unit) -> Unit {
    override fun invoke(p0: PlainHistory, p1: (DictationResult) -> Unit) {
        (receiver as HistoryViewModel).reprocess(p0, p1)
    }

}
