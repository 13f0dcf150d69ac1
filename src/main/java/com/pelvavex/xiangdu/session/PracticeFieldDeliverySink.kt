/*
 * Wraps a suspending text setter as a DeliverySink and returns the setter's result unchanged.
 */
package com.pelvavex.xiangdu.session

class PracticeFieldDeliverySink(
    private val setText: suspend (String) -> Boolean
) : DeliverySink {
    override suspend fun deliver(text: String): Boolean = setText(text)
}
