/*
 * Lists the stages a WeChat login flow can be in, from idle through exchange and profile loading.
 */
package com.pelvavex.xiangdu.account

enum class AccountLoginState {
  IDLE, CREATING, PENDING, AUTHORIZED, SUCCEEDED, EXPIRED, FAILED, LAUNCHING_WECHAT,
  EXCHANGING, LOADING_PROFILE,
}
