/*
 * Switches the controller to one fixed mode; picking the current mode returns true with no side
 * effects.
 */
package com.pelvavex.xiangdu.keyboard

internal class SetModeAction(
  private val next: KeyboardMode,
  private val controller: KeyboardInputController,
  private val changed: (() -> Unit)?,
) : () -> Boolean {
  override fun invoke(): Boolean = when {
    next == controller.mode -> true
    // A failed flush stops the switch and leaves the mode unchanged.
    !controller.flushCompositionForBoundary() -> false
    else -> {
      controller.mode = next
      controller.publishEmptyLookup()
      controller.onModeChanged(next)
      changed?.invoke()
      true
    }
  }
}
