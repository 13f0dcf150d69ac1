/*
 * Allows one permission request at a time. begin claims the slot and records the mode. complete
 * releases the slot and returns that mode only when permission, consent and foreground all hold.
 */
package com.pelvavex.xiangdu.ui

import com.pelvavex.xiangdu.session.SessionMode

class AppVoiceTrialPermissionGate {
    private var inFlight = false
    private var pendingMode: SessionMode? = null

    fun begin(mode: SessionMode): Boolean {
        // A second begin while one is pending is refused, and the first mode is kept.
        if (inFlight) return false
        inFlight = true
        pendingMode = mode
        return true
    }

    fun complete(granted: Boolean, consentGranted: Boolean, foreground: Boolean): SessionMode? {
        val mode = pendingMode
        pendingMode = null
        inFlight = false
        // Without a prior begin the mode is null, so the result is null whatever the flags are.
        return mode?.takeIf { granted && consentGranted && foreground }
    }

    fun pendingMode(): SessionMode? = pendingMode

    fun cancel() {
        pendingMode = null
    }
}
