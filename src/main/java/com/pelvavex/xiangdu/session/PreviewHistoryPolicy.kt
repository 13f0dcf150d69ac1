/*
 * Preview history is allowed unless the mode is ASSISTANT and the target is a PreviewOnlySink.
 */
package com.pelvavex.xiangdu.session

fun permitsPreviewHistory(mode: SessionMode, target: DeliverySink): Boolean {
    return mode != SessionMode.ASSISTANT || target !is PreviewOnlySink
}
