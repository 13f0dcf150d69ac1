package com.pelvavex.xiangdu.ui.voice

/** Visual states of the voice mascot. */
enum class VoiceMascotState {
    Idle,
    Listening,
    Processing,
    /**
     * Only Success and Error get transient poses; other states use the neutral pose.
     */
    Success,
    Error,
}
