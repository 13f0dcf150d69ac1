package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.viewmodel.HistoryViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to a HistoryViewModel; the String argument is passed unchanged to delete.
 */
internal class HistoryDeleteRef(
    receiver: Any,
) : FunctionReferenceImpl(
    1,
    receiver,
    HistoryViewModel::class.java,
    "delete",
    "delete(Ljava/lang/String;)V",
    0,
),
    (String) -> Unit {
    override fun invoke(p0: String) {
        (receiver as HistoryViewModel).delete(p0)
    }

}
