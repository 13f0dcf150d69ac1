/*
 * Maps string error codes from voice input, account, plan and speech-service failures to
 * user-facing Chinese messages, a recovery action and that action's button text, with no state of
 * its own. messageFor and actionFor are separate lookups keyed by the same code, and actionLabel
 * turns the action actionFor picks into label text. deliveredNoticeFor handles a different case: a
 * code that comes with text that was still inserted, giving a short notice that the original text
 * went in. Codes match exactly and case-sensitively; unknown codes fall back to a generic message
 * and SPEAK_AGAIN, except codes beginning with HTTP_5.
 */
package com.pelvavex.xiangdu.session

object DictationErrorMapper {
    /**
     * Many codes share one message, so the message alone cannot tell the cause apart. Any code not
     * listed, for example HTTP_507, reaches the prefix check in the else branch.
     */
    fun messageFor(code: String): String = when (code) {
        "NO_ENABLED_SNIPPET" -> "还没有可用的输入法片段"
        "NO_RECENT_RESULT" -> "还没有可插入的最近结果"
        "MICROPHONE_PERMISSION_REQUIRED" -> "需要麦克风权限才能开始语音"
        "AUDIO_FOCUS_UNAVAILABLE" -> "音频暂时不可用，请重试或切换键盘"
        "AUDIO_INTERRUPTED" -> "录音被打断，请重试或切换键盘"
        "DEVICE_LOCKED" -> "设备锁定时不能使用语音"
        "SENSITIVE_FIELD_BLOCKED" -> "当前输入框不支持语音，请切换键盘"
        "ASR_BACKLOG_FULL" -> "识别已中断，本次听写已停止"
        "DEVICE_AUTH_INVALID" -> "设备验证失败，请稍后重试"
        "CONSENT_REQUIRED" -> "请先同意响牍使用说明"
        "PROVIDER_UNAVAILABLE" -> "语音服务暂不可用，请稍后再试"
        "NETWORK_TIMEOUT" -> "语音服务连接超时，请稍后重试"
        "NETWORK_DNS_FAILED" -> "网络连接失败，请检查网络后重试"
        "NETWORK_TLS_FAILED" -> "安全连接失败，请检查网络后重试"
        "NETWORK_CONNECTION_FAILED" -> "网络连接失败，请检查网络后重试"
        "HTTP_401" -> "登录已失效，请重新登录"
        "HTTP_403" -> "当前无法使用语音服务，请查看账号和套餐"
        "HTTP_404" -> "语音服务暂不可用，请稍后再试"
        "HTTP_429" -> "请求过于频繁，请稍后再试"
        "HTTP_500" -> "语音服务暂不可用，请稍后再试"
        "HTTP_502" -> "语音服务暂不可用，请稍后再试"
        "HTTP_503" -> "语音服务暂不可用，请稍后再试"
        "HTTP_504" -> "语音服务暂不可用，请稍后再试"
        "UPSTREAM_UNAVAILABLE" -> "语音服务暂不可用，请稍后再试"
        "UPSTREAM_FAILED" -> "语音服务暂不可用，请稍后再试"
        "ENTITLEMENT_NOT_AVAILABLE" -> "当前套餐不包含语音服务，请查看套餐"
        "MANAGED_TEXT_QUOTA_EXHAUSTED" -> "AI 整理额度已用完，请查看套餐和用量"
        "MEMBERSHIP_SERVICE_UNAVAILABLE" -> "语音服务暂不可用，请稍后再试"
        "MEMBERSHIP_NOT_ACTIVE" -> "当前套餐不可用，请查看套餐"
        "MANAGED_TEXT_NOT_ENTITLED" -> "当前套餐不包含 AI 整理，请查看套餐"
        "MEMBERSHIP_PERIOD_UNAVAILABLE" -> "语音服务暂不可用，请稍后再试"
        "USAGE_RESERVATION_FAILED" -> "语音服务暂不可用，请稍后再试"
        "USAGE_SETTLEMENT_FAILED" -> "语音服务暂不可用，请稍后再试"
        "ASR_BILLING_UNCERTAIN" -> "识别已中断，本次听写已停止"
        "FREE_AUDIO_QUOTA_EXHAUSTED" -> "免费语音时长已用完，请查看套餐和用量"
        "MANAGED_AUDIO_QUOTA_EXHAUSTED" -> "语音额度已用完，请查看套餐和用量"
        "ASR_BUDGET_UNAVAILABLE" -> "当前语音服务暂不支持长听写，请稍后重试"
        "ASR_STREAM_SEND_FAILED" -> "识别已中断，本次听写已停止"
        "ASR_STREAM_TIMEOUT" -> "语音服务连接超时，请稍后重试"
        "ASR_STREAM_FAILED" -> "语音服务暂不可用，请稍后再试"
        "ASR_STREAM_CLOSED" -> "语音服务暂不可用，请稍后再试"
        "INPUT_FINISHED" -> "输入框已关闭"
        "INPUT_HIDDEN" -> "输入框已关闭"
        "IME_DESTROYED" -> "输入框已关闭"
        "DELIVERY_FAILED" -> "无法写入当前输入框，请重新说或切换键盘"
        "VOICE_SESSION_INTERRUPTED" -> "语音已中断，未生成结果，请重新说"
        "ACCOUNT_REQUIRED" -> "请先登录后使用云端语音"
        "ACCOUNT_REFRESH_INVALID" -> "登录已失效，请重新登录"
        "ACCOUNT_REFRESH_REUSED" -> "登录已失效，请重新登录"
        "ACCOUNT_DEVICE_MISMATCH" -> "登录已失效，请重新登录"
        "ACCOUNT_SESSION_REVOKED" -> "登录已失效，请重新登录"
        "ACCOUNT_SESSION_EXPIRED" -> "登录已失效，请重新登录"
        "ACCOUNT_UNAUTHORIZED" -> "登录已失效，请重新登录"
        "ACCOUNT_DISABLED" -> "账号暂不可用，请打开账号页面查看"
        "ASSISTANT_INVALID_RESPONSE" -> "语音助手暂时无法完成，请重新说"
        "ASSISTANT_COMMAND_INVALID" -> "语音助手暂时无法完成，请重新说"
        "ASSISTANT_PROCESS_UNAVAILABLE" -> "语音助手暂时无法完成，请重新说"
        "ASSISTANT_NOT_AVAILABLE" -> "助手服务暂不可用"
        "VOICE_SERVICE_UNAVAILABLE" -> "语音服务暂不可用，请稍后再试"
        else -> if (code.startsWith("HTTP_5")) {
            "语音服务暂不可用，请稍后再试"
        } else {
            "暂时无法完成语音输入，请重试或切换键盘"
        }
    }

    /**
     * This lookup is independent of messageFor, so a code can have its own message but still get
     * the default action. ASR_BACKLOG_FULL and AUDIO_INTERRUPTED, for example, are not listed here
     * and end in SPEAK_AGAIN. Two separate branches both return RETRY.
     */
    fun actionFor(code: String): RecoveryAction = when (code) {
        "MICROPHONE_PERMISSION_REQUIRED",
        "AUDIO_FOCUS_UNAVAILABLE",
        "DEVICE_AUTH_INVALID", "PROVIDER_UNAVAILABLE",
        "NETWORK_TIMEOUT", "NETWORK_DNS_FAILED",
        "NETWORK_TLS_FAILED", "NETWORK_CONNECTION_FAILED",
        "ASR_STREAM_TIMEOUT", "HTTP_429", "HTTP_500", "HTTP_502",
        "HTTP_503", "HTTP_504", "UPSTREAM_UNAVAILABLE",
        -> RecoveryAction.RETRY
        "HTTP_401", "ACCOUNT_REQUIRED", "ACCOUNT_REFRESH_INVALID",
        "ACCOUNT_REFRESH_REUSED", "ACCOUNT_UNAUTHORIZED",
        "ACCOUNT_DISABLED", "ACCOUNT_DEVICE_MISMATCH",
        "ACCOUNT_SESSION_REVOKED", "ACCOUNT_SESSION_EXPIRED",
        -> RecoveryAction.OPEN_ACCOUNT
        "ENTITLEMENT_NOT_AVAILABLE", "HTTP_403",
        "MEMBERSHIP_NOT_ACTIVE", "MANAGED_TEXT_NOT_ENTITLED",
        "FREE_AUDIO_QUOTA_EXHAUSTED",
        "MANAGED_TEXT_QUOTA_EXHAUSTED",
        "MANAGED_AUDIO_QUOTA_EXHAUSTED",
        -> RecoveryAction.OPEN_MEMBERSHIP
        "VOICE_SERVICE_UNAVAILABLE",
        "MEMBERSHIP_SERVICE_UNAVAILABLE",
        -> RecoveryAction.RETRY
        "INPUT_FINISHED", "INPUT_HIDDEN", "IME_DESTROYED",
        "DEVICE_LOCKED", "SENSITIVE_FIELD_BLOCKED", "CONSENT_REQUIRED",
        -> RecoveryAction.DISMISS
        else -> if (code.startsWith("HTTP_5")) {
            // Server-side HTTP codes not listed above, such as HTTP_507, count as retryable. This
            // matches the HTTP_5 prefix rule in messageFor.
            RecoveryAction.RETRY
        } else {
            // Every other unmatched code, such as HTTP_418, falls through to here.
            RecoveryAction.SPEAK_AGAIN
        }
    }

    /**
     * The when covers every enum constant with no else branch. Adding a RecoveryAction constant
     * therefore breaks compilation until it gets a case here.
     */
    fun actionLabel(action: RecoveryAction): String? = when (action) {
        RecoveryAction.RETRY -> "重试"
        RecoveryAction.SPEAK_AGAIN -> "重新说"
        // DISMISS has no label, so callers get null instead of button text.
        RecoveryAction.DISMISS -> null
        RecoveryAction.OPEN_MEMBERSHIP -> "查看套餐"
        RecoveryAction.OPEN_ACCOUNT -> "去登录"
    }

    /**
     * A notice is returned only for some account, plan and text-quota codes whose text says the
     * original text was inserted without tidying. Other account codes, such as ACCOUNT_DISABLED,
     * and all unknown codes fall to else and give null.
     */
    fun deliveredNoticeFor(code: String?): String? = when (code) {
        null -> null
        "ACCOUNT_REQUIRED", "ACCOUNT_UNAUTHORIZED",
        "ACCOUNT_SESSION_EXPIRED", "ACCOUNT_SESSION_REVOKED",
        -> "登录后可继续整理，已插入原文"
        "ENTITLEMENT_NOT_AVAILABLE", "MEMBERSHIP_NOT_ACTIVE", "MANAGED_TEXT_NOT_ENTITLED" ->
            "当前套餐无法整理，已插入原文"
        "MANAGED_TEXT_QUOTA_EXHAUSTED" -> "整理额度已用完，已插入原文"
        else -> null
    }

    /**
     * actionFor picks one of these constants for each code, and actionLabel gives it label text.
     */
    enum class RecoveryAction {
        RETRY,
        SPEAK_AGAIN,
        DISMISS,
        OPEN_MEMBERSHIP,
        OPEN_ACCOUNT,
    }
}
