/*
 * Wraps the activity's start-dictation method as a no-argument callback that forwards each call.
 */
package com.pelvavex.xiangdu

internal class StartIndependentDictationAction(private val mainActivity: MainActivity) : () -> Unit {
  override fun invoke() {
    mainActivity.startIndependentDictation()
  }
}
