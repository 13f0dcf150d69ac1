/*
 * Enumerates the two keyboard languages, Chinese and English.
 */
package com.pelvavex.xiangdu.keyboard

enum class KeyboardLanguage {
  CHINESE,
  ENGLISH,
}
