package com.pelvavex.xiangdu.purchase

/** A WeChat Pay native order: the order and the code URL that its QR code carries. */
internal class NativePayment(val order: ServerOrder, val codeUrl: String)
