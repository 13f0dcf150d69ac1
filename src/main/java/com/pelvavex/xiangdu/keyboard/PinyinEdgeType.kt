package com.pelvavex.xiangdu.keyboard

/**
 * Only FULL edges add joins; others block complete consumption.
 */
internal enum class PinyinEdgeType {
    FULL,
    PARTIAL,
    JIANPIN,
}
