/*
 * A content-type function that returns null for every item, null included.
 */
package com.pelvavex.xiangdu.ui

internal object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
