package com.pelvavex.xiangdu.update

import android.content.Context

// The update channel is fixed at build time
internal fun createUpdateProvider(context: Context): UpdateProvider = when ("DIRECT") {
    "DIRECT" -> DirectUpdateProvider(context)
    else -> StoreManagedUpdateProvider()
}
