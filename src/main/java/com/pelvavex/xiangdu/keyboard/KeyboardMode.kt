/*
 * Enumerates the three input modes: pinyin, Latin letters and symbols.
 */
package com.pelvavex.xiangdu.keyboard

enum class KeyboardMode {
  PINYIN,
  LATIN,
  SYMBOLS,
}
