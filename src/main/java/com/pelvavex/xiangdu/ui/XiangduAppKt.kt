package com.pelvavex.xiangdu.ui

private val destinations = listOf(
    Destination("home", "首页"),
    Destination("history", "历史"),
    Destination("personalization", "个性化"),
    Destination("mine", "我的"),
)

/**
 * Each style pairs an ASCII id with a Chinese label and description.
 */
private val styleChoices = listOf(
    StyleChoice("natural", "自然", "自然、日常、不刻意加工"),
    StyleChoice("concise", "简洁", "更短、更直接"),
    StyleChoice("work-formal", "工作正式", "更正式、更完整"),
    StyleChoice("email-natural", "邮件自然", "适合邮件的自然表达"),
)
