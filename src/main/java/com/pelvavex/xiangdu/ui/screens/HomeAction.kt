/*
 * Immutable value with a home action's title, detail text and tag.
 */
package com.pelvavex.xiangdu.ui.screens

internal data class HomeAction(val title: String, val detail: String, val tag: String)
