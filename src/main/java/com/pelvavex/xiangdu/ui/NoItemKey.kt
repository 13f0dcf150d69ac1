/*
 * A key function that returns null for every item, null included.
 */
package com.pelvavex.xiangdu.ui

internal object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
