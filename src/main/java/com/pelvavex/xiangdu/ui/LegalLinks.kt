/*
 * Holds fixed web address constants for the privacy policy and terms of service pages.
 */
package com.pelvavex.xiangdu.ui

object LegalLinks {
    const val PRIVACY_POLICY = "https://www.voiceapp.example/zh-cn/legal/privacy-policy"
    const val TERMS_OF_SERVICE = "https://www.voiceapp.example/zh-cn/legal/terms-of-service"
}
