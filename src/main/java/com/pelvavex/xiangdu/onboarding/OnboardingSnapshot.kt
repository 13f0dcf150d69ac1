/*
 * Holds the three onboarding conditions; onboarding counts as complete only when all three are
 * true.
 */
package com.pelvavex.xiangdu.onboarding

data class OnboardingSnapshot(
    val consentGranted: Boolean,
    val imeEnabled: Boolean,
    val imeSelected: Boolean
) {
    val isComplete: Boolean get() = consentGranted && imeEnabled && imeSelected
}
