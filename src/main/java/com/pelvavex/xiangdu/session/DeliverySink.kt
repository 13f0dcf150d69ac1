package com.pelvavex.xiangdu.session

/** Where a dictation's result goes; true once the text has arrived. */
interface DeliverySink {
    suspend fun deliver(text: String): Boolean
}
