package com.pelvavex.xiangdu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is created once and shared, so callers get the same instance on every recomposition.
 */
internal object ComposableSingletonsMainActivityKt {
    internal val lambda1043850314App: @Composable () -> Unit = {
        Text("无法打开页面")
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons.
     */
    internal val lambda1240978717App: @Composable RowScope.() -> Unit = {
        Text("知道了")
    }

    internal val lambda854649989App: @Composable () -> Unit = {
        Text("听写未完成，已识别文字保留")
    }

    internal val lambda446806538App: @Composable RowScope.() -> Unit = {
        Text("清除")
    }

    internal val lambda1396829172App: @Composable RowScope.() -> Unit = {
        Text("复制已识别文字")
    }
}
