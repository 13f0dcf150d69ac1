/*
 * Holds a history entry's text with its creation time in epoch milliseconds.
 */
package com.pelvavex.xiangdu.data

data class PlainHistory(val id: String, val text: String, val createdAtEpochMillis: Long)
