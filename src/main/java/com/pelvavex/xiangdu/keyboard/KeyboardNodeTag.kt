/*
 * Pairs a layout role with an optional string value, which is empty by default.
 */
package com.pelvavex.xiangdu.keyboard

internal data class KeyboardNodeTag(
  val role: KeyboardNodeRole,
  val value: String = "",
)
