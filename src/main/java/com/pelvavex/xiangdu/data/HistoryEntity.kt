/*
 * A stored history row that keeps its text only in encrypted form, with its creation time in epoch
 * milliseconds.
 */
package com.pelvavex.xiangdu.data

data class HistoryEntity(
    val id: String,
    val encryptedText: String,
    val createdAtEpochMillis: Long,
)
