/*
 * Describes a selectable style by its identifier, display name and description.
 */
package com.pelvavex.xiangdu.ui

internal data class StyleChoice(val id: String, val name: String, val description: String)
