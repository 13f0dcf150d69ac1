/*
 * Three shift states; the render state treats ONCE and LOCKED alike as uppercase.
 */
package com.pelvavex.xiangdu.keyboard

enum class KeyboardShift { OFF, ONCE, LOCKED }
