package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.data.PlainHistory
import com.pelvavex.xiangdu.network.DictationResult
import com.pelvavex.xiangdu.viewmodel.HistoryViewModel

/**
 * Takes the history entry and the callback that receives the reprocessed result.
 */
internal class HistoryReprocessRef(
    private val receiver: HistoryViewModel,
) : (PlainHistory, (DictationResult) -> Unit) -> Unit {
    override fun invoke(history: PlainHistory, onResult: (DictationResult) -> Unit) {
        receiver.reprocess(history, onResult)
    }

}
