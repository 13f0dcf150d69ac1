/*
 * Commits one punctuation string, and returns false on an empty value or a failed step.
 */
package com.pelvavex.xiangdu.keyboard

internal class PunctuationAction(
  private val value: String,
  private val controller: KeyboardInputController,
) : () -> Boolean {
  override fun invoke(): Boolean = when {
    value.isEmpty() -> false
    // During a nine-key composition, the mark is passed to the flush instead.
    controller.nineKeyActive && controller.composition.raw.isNotEmpty() ->
      controller.flushCompositionForBoundary(value)
    controller.flushCompositionForBoundary() && controller.commitLiteral(value) -> true
    else -> false
  }
}
