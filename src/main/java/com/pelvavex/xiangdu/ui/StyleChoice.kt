package com.pelvavex.xiangdu.ui

/**
 * Style option keyed by id, with name and description for display.
 */
private data class StyleChoice(val id: String, val name: String, val description: String)
