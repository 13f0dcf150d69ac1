package com.pelvavex.xiangdu.session

/** The joined final transcript of a dictation and how many ASR segments made it. */
data class AsrAssembly(val text: String, val segmentCount: Int)
