/*
 * Wraps the activity's stop-dictation method as a no-argument callback that forwards each call.
 */
package com.pelvavex.xiangdu

internal class StopIndependentDictationAction(private val mainActivity: MainActivity) : () -> Unit {
  override fun invoke() {
    mainActivity.stopIndependentDictation()
  }
}
