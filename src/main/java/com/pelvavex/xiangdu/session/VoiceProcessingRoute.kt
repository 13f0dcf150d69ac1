/*
 * Two processing routes, with the same value names as SessionMode.
 */
package com.pelvavex.xiangdu.session

enum class VoiceProcessingRoute {
    DICTATION,
    ASSISTANT
}
