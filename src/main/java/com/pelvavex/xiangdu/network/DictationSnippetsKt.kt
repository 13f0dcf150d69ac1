@file:JvmName("DictationSnippetsKt")

package com.pelvavex.xiangdu.network

/**
 * Any casing of the prefix counts, matching the case-insensitive matching of triggers.
 */
fun hasSnippetTransport(text: String): Boolean = text.contains("VI_SNIPPET_", ignoreCase = true)

fun requireNoSnippetTransport(text: String) {
    if (hasSnippetTransport(text)) throw GatewayException("SNIPPET_TRANSPORT_LEAK")
}
