/*
 * The two session kinds; ASSISTANT limits preview history and is stored in failure states.
 */
package com.pelvavex.xiangdu.session

enum class SessionMode {
    DICTATION,
    ASSISTANT
}
