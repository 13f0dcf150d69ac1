/*
 * Holds a raw digit string and an optional chosen spelling.
 */
package com.pelvavex.xiangdu.keyboard

data class NineKeyQuery(
    val raw: String,
    val spelling: NineKeySpelling? = null,
)
