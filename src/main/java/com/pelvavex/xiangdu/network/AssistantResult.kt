/*
 * Pairs assistant reply text with a model name and policy version string.
 */
package com.pelvavex.xiangdu.network

data class AssistantResult(
    val text: String,
    val model: String,
    val policyVersion: String
)
