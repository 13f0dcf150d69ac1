package com.pelvavex.xiangdu.update

/** What an APK says of itself: package, version, whether it is debuggable and its signers' SHA-256. */
internal data class ApkIdentity(
    val packageName: String,
    val versionCode: Long,
    val debuggable: Boolean,
    val signerHashes: Set<String>,
)
