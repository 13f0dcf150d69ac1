/*
 * One-method view of whether consent has been granted, implemented by OnboardingStore.
 */
package com.pelvavex.xiangdu.onboarding

interface ConsentGate {
    fun isConsentGranted(): Boolean
}
