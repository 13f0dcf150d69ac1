/*
 * Stores the account refresh token encrypted in private SharedPreferences and decrypts it on read.
 * Each operation rethrows cancellation unchanged. Any other failure, including an unsuccessful
 * commit, becomes AccountCredentialException.
 */
package com.pelvavex.xiangdu.account

import android.content.Context
import android.content.SharedPreferences

import com.pelvavex.xiangdu.security.SecureTextCodec

import java.util.concurrent.CancellationException

internal class AccountCredentialStore(
  private val preferences: SharedPreferences,
  private val codec: SecureTextCodec = SecureTextCodec(),
) : AccountCredentials {
  constructor(context: Context) : this(
    context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE),
  )

  override fun readRefreshToken(): String? = try {
    // A missing key returns null without decrypting. A stored value that fails to decrypt is
    // reported as a storage failure.
    preferences.getString(KEY, null)?.let(codec::decrypt)
  } catch (throwable: CancellationException) {
    throw throwable
  } catch (throwable: Exception) {
    throw AccountCredentialException()
  }

  override fun replaceRefreshToken(token: String) {
    try {
      // commit writes synchronously and returns false on failure. check turns that false into an
      // exception, so a lost write is reported rather than ignored.
      check(preferences.edit().putString(KEY, codec.encrypt(token)).commit())
    } catch (throwable: CancellationException) {
      throw throwable
    } catch (throwable: Exception) {
      throw AccountCredentialException()
    }
  }

  override fun deleteRefreshToken() {
    try {
      check(preferences.edit().remove(KEY).commit())
    } catch (throwable: CancellationException) {
      throw throwable
    } catch (throwable: Exception) {
      throw AccountCredentialException()
    }
  }

  companion object {
    const val PREFERENCES = ""
    const val KEY = "account_refresh_token"
  }
}
