package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.data.PlainHistory
import com.pelvavex.xiangdu.network.DictationResult
import com.pelvavex.xiangdu.viewmodel.HistoryViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 covers the history entry and the result callback; the descriptor names the callback as a
 * kotlin Function1.
 */
internal class HistoryReprocessRef(
    receiver: Any,
) : FunctionReferenceImpl(
    2,
    receiver,
    HistoryViewModel::class.java,
    "reprocess",
    "reprocess(Lcom/pelvavex/xiangdu/data/PlainHistory;Lkotlin/jvm/functions/Function1;)V",
    0,
),
    (PlainHistory, (DictationResult) -> Unit) -> Unit {
    override fun invoke(p0: PlainHistory, p1: (DictationResult) -> Unit) {
        (receiver as HistoryViewModel).reprocess(p0, p1)
    }

}
