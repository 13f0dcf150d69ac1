/*
 * One planned chunk: its source range, text and request body.
 */
package com.pelvavex.xiangdu.network

import org.json.JSONObject

internal data class LongTextChunk(
    val start: Int,
    val end: Int,
    val source: String,
    val body: JSONObject
)
