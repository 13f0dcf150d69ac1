/*
 * Labels the layout parts: rows, gaps, spacers, character and nine-key cells, and each function
 * key.
 */
package com.pelvavex.xiangdu.keyboard

internal enum class KeyboardNodeRole {
  FIRST_ROW,
  SECOND_ROW,
  THIRD_ROW,
  BOTTOM_ROW,
  ROW_GAP,
  SPACER,
  CHARACTER,
  NINE_KEY_GRID,
  NINE_KEY_DIGIT,
  SHIFT,
  BACKSPACE,
  NUMBERS,
  LANGUAGE,
  PUNCTUATION_LEFT,
  SPACE,
  VOICE,
  PUNCTUATION_RIGHT,
  EDITOR_ACTION,
  KEY_GAP,
  SYMBOL_PAGE,
}
