/*
 * Collects the application's reset versions and runs a fresh ResetCollector for each one. Because
 * collectLatest is used, a handler still running is cancelled when a newer version arrives.
 */
package com.pelvavex.xiangdu.ime

import com.pelvavex.xiangdu.XiangduApplication
import kotlinx.coroutines.flow.collectLatest

internal class ResetFlowCollector(
    private val application: XiangduApplication,
    private val service: XiangduInputMethodService
) {
    suspend operator fun invoke() {
        application.content.resets.collectLatest { version -> ResetCollector(service)(version) }
    }
}
