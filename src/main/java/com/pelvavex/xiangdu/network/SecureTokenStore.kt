/*
 * Keeps device credentials in a private preferences file, encrypting each stored value with
 * SecureTextCodec. The installation id and device secret are generated and saved on first read.
 * Refresh-token writes and removals run commit inside check, so a failed write throws
 * IllegalStateException.
 */
package com.pelvavex.xiangdu.network

import android.content.Context
import com.pelvavex.xiangdu.security.SecureTextCodec
import java.util.UUID

internal class SecureTokenStore(context: Context) : DeviceCredentials {
    private val preferences = context.getSharedPreferences("xiangdu_device_auth", Context.MODE_PRIVATE)
    private val codec = SecureTextCodec()

    fun installationId(): String = value("installation_id") ?: UUID.randomUUID().toString().also { put("installation_id", it) }
    fun deviceSecret(): String = value("device_secret")
        ?: (UUID.randomUUID().toString() + UUID.randomUUID()).also { put("device_secret", it) }
    override fun readRefreshToken(): String? = preferences.getString("refresh_token", null)?.let(codec::decrypt)

    override fun replaceRefreshToken(token: String) {
        check(preferences.edit().putString("refresh_token", codec.encrypt(token)).commit())
    }

    override fun deleteRefreshToken() {
        check(preferences.edit().remove("refresh_token").commit())
    }

    /**
     * A value that cannot be decrypted reads as missing, so installationId or deviceSecret then
     * generates a new value and overwrites it.
     */
    private fun value(key: String): String? = preferences.getString(key, null)?.let {
        runCatching { codec.decrypt(it) }.getOrNull()
    }

    private fun put(key: String, value: String) {
        // apply writes in the background, unlike the refresh-token paths.
        preferences.edit().putString(key, codec.encrypt(value)).apply()
    }
}
