/*
 * Persists one pending WeChat login (state, creation and expiry time) as encrypted JSON under a
 * single key in private SharedPreferences. Each operation maps any failure, including decryption,
 * parsing or a rejected commit, to AccountApiError WECHAT_STATE_STORAGE_FAILED.
 */
package com.pelvavex.xiangdu.account

import android.content.Context
import android.content.SharedPreferences

import com.pelvavex.xiangdu.security.SecureTextCodec

import java.time.Instant

import org.json.JSONObject

internal class WechatPendingCredentialStore(
    private val preferences: SharedPreferences,
    private val codec: SecureTextCodec = SecureTextCodec(),
) : WechatPendingStore {
    constructor(context: Context) : this(
        context.getSharedPreferences("xiangdu_wechat_pending", Context.MODE_PRIVATE),
    )

    override fun read(): PendingWechatLogin? = try {
        // No saved entry yields null rather than an error.
        val encrypted = preferences.getString(KEY_PENDING, null) ?: return null
        val json = JSONObject(codec.decrypt(encrypted))
        PendingWechatLogin(
            state = json.getString("state"),
            createdAt = Instant.parse(json.getString("createdAt")),
            expiresAt = Instant.parse(json.getString("expiresAt")),
        )
    } catch (_: Exception) {
        throw AccountApiError("WECHAT_STATE_STORAGE_FAILED")
    }

    override fun write(pending: PendingWechatLogin) = try {
        // Instants are serialized via their ISO-8601 text, which Instant.parse in read accepts.
        val value = JSONObject()
            .put("state", pending.state)
            .put("createdAt", pending.createdAt)
            .put("expiresAt", pending.expiresAt)
            .toString()
        // commit writes synchronously and returns false on failure; check turns that into an
        // exception the catch maps.
        check(preferences.edit().putString(KEY_PENDING, codec.encrypt(value)).commit())
    } catch (_: Exception) {
        throw AccountApiError("WECHAT_STATE_STORAGE_FAILED")
    }

    override fun clear() = try {
        check(preferences.edit().remove(KEY_PENDING).commit())
    } catch (_: Exception) {
        throw AccountApiError("WECHAT_STATE_STORAGE_FAILED")
    }

    private companion object {
        const val KEY_PENDING = "pending"
    }
}
