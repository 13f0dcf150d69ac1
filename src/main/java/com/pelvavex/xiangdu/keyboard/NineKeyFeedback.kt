package com.pelvavex.xiangdu.keyboard

/**
 * Each label is the user-visible status text for nine-key input.
 */
internal enum class NineKeyFeedback(val label: String) {
    UPDATING("候选更新中"),
    INCOMPLETE("拼音未输完"),
    PREFIX("仅匹配前半段"),
    NO_MATCH("没有匹配的拼音"),
    UNAVAILABLE("拼音暂不可用"),
    COMMIT_REJECTED("提交失败，请重试"),
}
