/*
 * Syllable mapping kinds; PinyinDecodeStep counts each kind and derives joins from FULL.
 */
package com.pelvavex.xiangdu.keyboard

enum class PinyinEdgeType {
    FULL,
    PARTIAL,
    JIANPIN,
}
