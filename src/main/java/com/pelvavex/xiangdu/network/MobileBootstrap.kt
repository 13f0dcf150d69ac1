package com.pelvavex.xiangdu.network

/**
 * The gateway's bootstrap flags: whether the mobile service is on, its protocol version, and
 * whether cloud dictation is offered.
 */
data class MobileBootstrap(
    val enabled: Boolean,
    val protocolVersion: Int,
    val cloudDictation: Boolean,
)
