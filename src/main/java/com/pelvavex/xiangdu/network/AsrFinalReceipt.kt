/*
 * Carries final ASR text with request id, settlement flag and sample range, defaulting to segment
 * zero and final receipt.
 */
package com.pelvavex.xiangdu.network

data class AsrFinalReceipt(
    val text: String,
    val requestId: String?,
    val settlementConfirmed: Boolean,
    val segmentIndex: Int = 0,
    val startSample: Long = 0,
    val endSample: Long = 0,
    val finalReceived: Boolean = true
)
