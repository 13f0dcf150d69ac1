/*
 * Immutable snapshot of failed dictation text; persisted false means it is held only in memory.
 */
package com.pelvavex.xiangdu.session

data class FailedDictationResult(val sessionId:String,val text:String,val finalizedSegments:Int,val settlementUncertain:Boolean,val reason:String,val createdAt:Long,val persisted:Boolean=true)
