/*
 * Wraps a Boolean-returning action and forwards each call to it by delegation.
 */
package com.pelvavex.xiangdu.keyboard

internal class OrderedAction(
  private val action: () -> Boolean,
) : () -> Boolean by action
