package com.pelvavex.xiangdu

import com.pelvavex.xiangdu.session.DictationState

internal fun DictationState.sessionId(): String? =
    when (this) {
        DictationState.Idle -> null
        is DictationState.Connecting -> sessionId
        is DictationState.Listening -> sessionId
        is DictationState.Finalizing -> sessionId
        is DictationState.Processing -> sessionId
        is DictationState.Delivering -> sessionId
        is DictationState.Delivered -> sessionId
        is DictationState.Failed -> sessionId
    }
