/*
 * Holds a vocabulary entry pairing a source string with a preferred string.
 */
package com.pelvavex.xiangdu.data

data class PlainVocabulary(val id: String, val source: String, val preferred: String)
