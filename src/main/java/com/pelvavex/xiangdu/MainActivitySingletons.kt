/*
 * Holds composable text lambdas for a page-error dialog and a dictation-recovery dialog, created
 * once in an object so every caller reuses the same instances.
 */
package com.pelvavex.xiangdu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MainActivitySingletons {
    internal val pageErrorTitle: @Composable () -> Unit = {
        Text("无法打开页面")
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons.
     */
    internal val pageErrorDismissLabel: @Composable RowScope.() -> Unit = {
        Text("知道了")
    }

    internal val recoveryTitle: @Composable () -> Unit = {
        Text("听写未完成，已识别文字保留")
    }

    internal val recoveryClearLabel: @Composable RowScope.() -> Unit = {
        Text("清除")
    }

    internal val recoveryCopyLabel: @Composable RowScope.() -> Unit = {
        Text("复制已识别文字")
    }
}
