/*
 * Delivers text by calling the supplied suspending commit and returning its result.
 */
package com.pelvavex.xiangdu.session

class ImeDeliverySink(private val commit:suspend (String)->Boolean):DeliverySink{override suspend fun deliver(text:String):Boolean=commit(text)}
