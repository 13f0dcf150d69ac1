package com.pelvavex.xiangdu.keyboard

/**
 * SYMBOLS is where number and phone editors start.
 */
internal enum class KeyboardMode {
  PINYIN,
  LATIN,
  SYMBOLS,
}
