package com.pelvavex.xiangdu.ui

/**
 * Pairs a navigation route with its display label; private to this file.
 */
private data class Destination(val route: String, val label: String)
