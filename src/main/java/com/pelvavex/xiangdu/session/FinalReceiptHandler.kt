/*
 * Applies a final recognition receipt to one dictation session on the main dispatcher, but only
 * while that session is still the coordinator's active one, then has the coordinator preserve the
 * confirmed text.
 */
package com.pelvavex.xiangdu.session

import com.pelvavex.xiangdu.network.AsrFinalReceipt
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FinalReceiptHandler(
    private val coordinator: DictationSessionCoordinator,
    private val session: DictationSessionCoordinator.ActiveSession
) {
    suspend operator fun invoke(receipt: AsrFinalReceipt, text: String, count: Int) {
        withContext(Dispatchers.Main.immediate) {
            if (coordinator.activeSession?.id == session.id) {
                session.finalReceipt = receipt
                if (session.pendingReceipt?.requestId == receipt.requestId) session.pendingReceipt = null
                session.confirmedText = text
                session.finalizedSegments = count
                // Sticky flag: once any receipt lacks settlement confirmation, it stays true even
                // if later receipts confirm.
                session.settlementUncertain = session.settlementUncertain || !receipt.settlementConfirmed
                session.receipts += receipt
                coordinator.preserveConfirmedText(session, "DICTATION_INCOMPLETE")
            } else {
                // A CancellationException cancels the calling coroutine for a stale session rather
                // than surfacing a failure.
                throw CancellationException("voice session invalidated")
            }
        }
    }
}
