/*
 * Turns an editor's EditorInfo into a small profile that chooses the keyboard kind and its
 * starting mode. from() reads the input class and variation bits, and numeric and shortcuts are
 * both derived from kind. initialMode checks them in that order: numeric editors open on symbols,
 * email or URL editors open on Latin, and any other editor keeps the caller's remembered mode.
 */
package com.pelvavex.xiangdu.keyboard

import android.text.InputType
import android.view.inputmethod.EditorInfo

data class KeyboardEditorProfile(
  val kind: EditorKeyboardKind = EditorKeyboardKind.TEXT,
  val decimal: Boolean = false,
  val signed: Boolean = false,
  val capsMode: Int = 0,
) {
  val numeric: Boolean
    get() = kind == EditorKeyboardKind.NUMBER || kind == EditorKeyboardKind.PHONE

  val shortcuts: List<String>
    get() = when (kind) {
      EditorKeyboardKind.EMAIL -> listOf("@", ".", "_", "-", "+")
      EditorKeyboardKind.URL -> listOf("/", ".", ":", "-", "_")
      else -> emptyList()
    }

  fun initialMode(remembered: KeyboardMode): KeyboardMode = when {
    numeric -> KeyboardMode.SYMBOLS
    shortcuts.isNotEmpty() -> KeyboardMode.LATIN
    else -> remembered
  }

  companion object {
    fun from(info: EditorInfo?): KeyboardEditorProfile {
      // A null EditorInfo counts as plain text, so it yields the default TEXT profile.
      val input = info?.inputType ?: InputType.TYPE_CLASS_TEXT
      return when (input and InputType.TYPE_MASK_CLASS) {
        // The decimal and signed flags are read only for number fields; for example, a signed
        // decimal input sets both to true.
        InputType.TYPE_CLASS_NUMBER -> KeyboardEditorProfile(
          EditorKeyboardKind.NUMBER,
          decimal = input and InputType.TYPE_NUMBER_FLAG_DECIMAL != 0,
          signed = input and InputType.TYPE_NUMBER_FLAG_SIGNED != 0,
        )
        InputType.TYPE_CLASS_PHONE -> KeyboardEditorProfile(EditorKeyboardKind.PHONE)
        InputType.TYPE_CLASS_TEXT -> when (input and InputType.TYPE_MASK_VARIATION) {
          InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
          InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS -> KeyboardEditorProfile(EditorKeyboardKind.EMAIL)
          InputType.TYPE_TEXT_VARIATION_URI -> KeyboardEditorProfile(EditorKeyboardKind.URL)
          // Only plain text keeps the editor's capitalization flags.
          else -> KeyboardEditorProfile(
            capsMode = input and (InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or
              InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES),
          )
        }
        else -> KeyboardEditorProfile()
      }
    }
  }
}
