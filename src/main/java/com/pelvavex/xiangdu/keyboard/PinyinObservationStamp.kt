/*
 * Tags one observation with its composition id and a Long time.
 */
package com.pelvavex.xiangdu.keyboard

data class PinyinObservationStamp(val compositionId: String, val at: Long)
