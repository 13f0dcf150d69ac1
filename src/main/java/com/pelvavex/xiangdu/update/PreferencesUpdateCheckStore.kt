/*
 * Persists the last successful check time and the last prompted version code in private
 * SharedPreferences. Both default to 0, and writes use apply, so they are saved asynchronously.
 */
package com.pelvavex.xiangdu.update

import android.content.Context
import android.content.SharedPreferences

internal class PreferencesUpdateCheckStore(context: Context) : UpdateCheckStore {
    private val prefs = context.getSharedPreferences("xiangdu_update_checks", Context.MODE_PRIVATE)
    override var lastSuccessMillis: Long
        get() = prefs.getLong("last_success", 0L)
        set(value) = prefs.edit().putLong("last_success", value).apply()
    override var lastPromptedCode: Long
        get() = prefs.getLong("last_prompted_code", 0L)
        set(value) = prefs.edit().putLong("last_prompted_code", value).apply()
}
