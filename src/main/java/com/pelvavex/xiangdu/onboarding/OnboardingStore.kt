/*
 * Persists the consent flag in private preferences and combines it with input-method state from
 * the caller into an OnboardingSnapshot.
 */
package com.pelvavex.xiangdu.onboarding

import android.content.Context

class OnboardingStore(context: Context) : ConsentGate {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Returns false when no value has been saved.
     */
    override fun isConsentGranted(): Boolean = preferences.getBoolean(KEY_CONSENT, false)

    fun setConsentGranted(granted: Boolean) {
        // apply saves in the background, but later reads in this process see the new value at
        // once.
        preferences.edit().putBoolean(KEY_CONSENT, granted).apply()
    }

    fun snapshot(imeEnabled: Boolean, imeSelected: Boolean) = OnboardingSnapshot(
        consentGranted = isConsentGranted(),
        imeEnabled = imeEnabled,
        imeSelected = imeSelected
    )

    companion object {
        private const val PREFERENCES = "xiangdu_onboarding"
        private const val KEY_CONSENT = "consent_granted"
    }
}
