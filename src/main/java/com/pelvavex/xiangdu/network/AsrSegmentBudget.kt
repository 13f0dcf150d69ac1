/*
 * Turns the gateway's started frame into a per-segment PCM byte budget. fromStarted accepts only
 * the two known model names, each with its own cap. Any other model or a failed size check throws
 * GatewayException. newAudioBytes then keeps a fixed safety margin below the advertised size.
 */
package com.pelvavex.xiangdu.network

import org.json.JSONObject

data class AsrSegmentBudget(
    val resolvedModel: String,
    val maxPcmBytes: Long
) {
    /**
     * For example, advertised 7,840,000 leaves 7,680,000; validation guarantees at least 2.
     */
    val newAudioBytes: Long get() = maxPcmBytes - SAFETY_BYTES

    companion object {
        const val OVERLAP_BYTES = 16_000
        const val BYTES_PER_SECOND = 32_000L
        /**
         * Ten overlaps of 16,000 give 160,000 bytes, five seconds at 32,000 per second.
         */
        private const val SAFETY_BYTES = OVERLAP_BYTES.toLong() * 10

        fun fromStarted(frame: JSONObject): AsrSegmentBudget {
            val resolvedModel = frame.opt("resolved_model") as? String
                ?: throw GatewayException("ASR_BUDGET_UNAVAILABLE")
            val authoritativeMax = when (resolvedModel) {
                "fun-asr-realtime" -> 7_840_000L
                "qwen-audio-3.0-asr-flash-streaming" -> 5_920_000L
                else -> throw GatewayException("ASR_BUDGET_UNAVAILABLE")
            }
            val advertised = frame.opt("max_pcm_bytes") as? Number
                ?: throw GatewayException("ASR_BUDGET_UNAVAILABLE")
            // The double comparison rejects fractional values such as 1000.5, which toLong would
            // silently truncate.
            val advertisedLong = advertised.toLong()
            // The advertised size must be a whole, even byte count above the safety margin and within the model's cap.
            if (frame.opt("long_live_segment_supported") != true ||
                advertised.toDouble() != advertisedLong.toDouble() ||
                SAFETY_BYTES + 2 > advertisedLong || advertisedLong > authoritativeMax ||
                advertisedLong % 2 != 0L
            ) {
                throw GatewayException("ASR_BUDGET_UNAVAILABLE")
            }
            return AsrSegmentBudget(resolvedModel, advertisedLong)
        }
    }
}
