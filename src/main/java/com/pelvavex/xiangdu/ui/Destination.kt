/*
 * Pairs a navigation route string with its display label.
 */
package com.pelvavex.xiangdu.ui

internal data class Destination(val route: String, val label: String)
