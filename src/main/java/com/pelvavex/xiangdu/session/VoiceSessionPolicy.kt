/*
 * Maps each session mode to a fixed policy: dictation may fall back to raw text and assistant may
 * not, while both persist the delivered result and neither persists the command.
 */
package com.pelvavex.xiangdu.session

data class VoiceSessionPolicy(
    val route: VoiceProcessingRoute,
    val allowsRawFallback: Boolean,
    val persistsCommand: Boolean,
    val persistsDeliveredResult: Boolean,
) {
    companion object {
        /**
         * The when has no else branch, so a new mode will not compile until it is given a policy
         * here.
         */
        fun forMode(mode: SessionMode): VoiceSessionPolicy =
            when (mode) {
                SessionMode.DICTATION -> VoiceSessionPolicy(
                    route = VoiceProcessingRoute.DICTATION,
                    allowsRawFallback = true,
                    persistsCommand = false,
                    persistsDeliveredResult = true,
                )
                SessionMode.ASSISTANT -> VoiceSessionPolicy(
                    route = VoiceProcessingRoute.ASSISTANT,
                    allowsRawFallback = false,
                    persistsCommand = false,
                    persistsDeliveredResult = true,
                )
            }
    }
}
