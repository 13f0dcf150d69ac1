/*
 * Every operation throws UpdateFailure with a not-configured message, so no check, download or
 * launch succeeds through this provider.
 */
package com.pelvavex.xiangdu.update

import android.app.Activity

internal class StoreManagedUpdateProvider : UpdateProvider {
    override val channel = UpdateChannel.STORE
    override suspend fun check(): UpdateRelease? = throw UpdateFailure("此应用商店的更新尚未配置")
    override suspend fun prepare(release: UpdateRelease, progress: (Long, Long?) -> Unit): Boolean = throw UpdateFailure("此应用商店的更新尚未配置")
    override suspend fun launchUpdate(host: Activity, release: UpdateRelease): Boolean = throw UpdateFailure("此应用商店的更新尚未配置")
}
