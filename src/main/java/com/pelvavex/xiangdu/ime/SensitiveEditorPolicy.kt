/*
 * Decides whether an editor counts as sensitive from its input type bits and its private IME
 * option string, returning true if any of three checks matches.
 */
package com.pelvavex.xiangdu.ime

import android.text.InputType

object SensitiveEditorPolicy {
    fun isSensitive(inputType: Int, privateImeOptions: String?): Boolean {
        val variation = inputType and InputType.TYPE_MASK_VARIATION
        val klass = inputType and InputType.TYPE_MASK_CLASS
        val passwordInputType = klass == InputType.TYPE_CLASS_TEXT &&
            variation in intArrayOf(
                InputType.TYPE_TEXT_VARIATION_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
            )
        val numericPassword = klass == InputType.TYPE_CLASS_NUMBER &&
            variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
        // Null options become empty, and matching is a case-insensitive substring test, so both
        // "sms_otp_field" and "OneTimeCode" match.
        val imeOptions = privateImeOptions.orEmpty().lowercase()
        val privateSensitiveHint = listOf("otp", "onetimecode", "smscode", "verificationcode").any {
            imeOptions.contains(it)
        }
        return passwordInputType || numericPassword || privateSensitiveHint
    }
}
