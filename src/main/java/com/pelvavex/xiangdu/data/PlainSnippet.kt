/*
 * Holds a snippet's title and body, plus a keyboardEnabled flag.
 */
package com.pelvavex.xiangdu.data

data class PlainSnippet(val id: String, val title: String, val body: String, val keyboardEnabled: Boolean)
