/*
 * How recording was started; the permission resume gate never resumes PRESSING and resumes HOLD
 * only while the gesture lasts.
 */
package com.pelvavex.xiangdu.session

enum class RecordingInteraction {
    PRESSING,
    TAP,
    HOLD
}
