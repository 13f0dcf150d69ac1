/*
 * Holds one release's version name, numeric version code and optional notes.
 */
package com.pelvavex.xiangdu.update

data class UpdateRelease(
    val versionName: String,
    val versionCode: Long,
    val releaseNotes: String = "",
)
