/*
 * Results that VoiceGestureDetector returns for each event; None means nothing needs reporting.
 */
package com.pelvavex.xiangdu.session

sealed interface VoiceGestureDecision {
    data object None : VoiceGestureDecision
    data object HoldStarted : VoiceGestureDecision
    data object Tap : VoiceGestureDecision
    data object HoldEnded : VoiceGestureDecision
    data object HoldCancelled : VoiceGestureDecision
}
