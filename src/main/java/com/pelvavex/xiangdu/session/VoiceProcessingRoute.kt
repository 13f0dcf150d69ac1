package com.pelvavex.xiangdu.session

internal enum class VoiceProcessingRoute {
    DICTATION,
    ASSISTANT
}
