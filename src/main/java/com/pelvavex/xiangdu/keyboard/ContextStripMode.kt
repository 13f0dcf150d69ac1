/*
 * Lists the three kinds of content the context strip can show.
 */
package com.pelvavex.xiangdu.keyboard

internal enum class ContextStripMode { TOOLBAR, CHINESE_CANDIDATES, ENGLISH_SUGGESTIONS }
