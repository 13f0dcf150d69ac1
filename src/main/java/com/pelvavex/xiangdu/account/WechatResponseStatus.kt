/*
 * Four possible statuses of a WeChat response.
 */
package com.pelvavex.xiangdu.account

internal enum class WechatResponseStatus { OK, CANCELLED, DENIED, ERROR }
