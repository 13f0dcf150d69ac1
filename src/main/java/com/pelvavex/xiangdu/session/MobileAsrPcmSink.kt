/*
 * Exposes the stream's sendPcm as a plain function that takes PCM byte chunks.
 */
package com.pelvavex.xiangdu.session

import com.pelvavex.xiangdu.network.MobileAsrStream

internal fun mobileAsrPcmSink(
    stream: MobileAsrStream
): (ByteArray) -> Unit = stream::sendPcm
