/*
 * Supplies a prepared device token, which may be null, plus a hook to retry.
 */
package com.pelvavex.xiangdu.account

internal interface AccountDeviceCredentials {
  fun preparedToken(): String?

  fun retry()
}
