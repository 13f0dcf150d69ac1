/*
 * Key function that yields null for every style choice.
 */
package com.pelvavex.xiangdu.ui

private object StyleItemNoKey : (StyleChoice) -> Nothing?{
    override fun invoke(item: StyleChoice): Nothing? = null
}
