package com.pelvavex.xiangdu.purchase

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

/** A square QR matrix of size × size modules. */
class PaymentQr internal constructor(private val matrix: BitMatrix) {
    val size: Int get() = matrix.width

    fun isBlack(x: Int, y: Int): Boolean = matrix[x, y]
}

fun interface PaymentQrEncoder {
    fun encode(text: String): PaymentQr
}

/** Encodes on the device with ZXing, so the payment link never leaves it. */
object LocalPaymentQrEncoder : PaymentQrEncoder {
    override fun encode(text: String): PaymentQr =
        PaymentQr(QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 0)))
}
