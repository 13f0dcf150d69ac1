/*
 * Parses a gateway's long-text limits, capping each at a client ceiling and rejecting any version
 * other than 1.
 */
package com.pelvavex.xiangdu.network

import org.json.JSONObject

data class LongTextCapacity(
    val payloadBytes: Int,
    val outputTokens: Int,
    val timeoutSeconds: Int
) {
    companion object {
        fun fromJson(json: JSONObject): LongTextCapacity {
            if (json.optInt("long_text_version") != 1) {
                throw GatewayException("LONG_TEXT_GATEWAY_UPGRADE_REQUIRED")
            }
            val capacity = LongTextCapacity(
                minOf(json.optInt("max_payload_bytes"), 60 * 1024),
                minOf(json.optInt("max_output_tokens"), 8192),
                minOf(json.optInt("max_timeout_seconds"), 90)
            )
            // Missing keys read as 0 and fail here; timeout ≥ 15 and tokens ≥ 256 keep the
            // planner's token limit at 256 or more.
            if (capacity.payloadBytes <= 0 || capacity.outputTokens < 256 || capacity.timeoutSeconds < 15) {
                throw GatewayException("LONG_TEXT_INVALID_CAPACITY")
            }
            return capacity
        }
    }
}
