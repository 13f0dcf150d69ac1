/*
 * Holds fixed labels and spacers as top-level composable lambdas, so each is created once and
 * every recomposition hands the same instance to a screen's slot parameter. The receiver type of
 * each val decides where it can go: RowScope content fits slots that lay out in a row,
 * LazyItemScope content runs as a lazy list item, and content with no receiver fits plain
 * composable slots. None of them reads state, so their output never changes.
 */
package com.pelvavex.xiangdu.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.pelvavex.xiangdu.ui.components.AppSectionGap
import com.pelvavex.xiangdu.ui.theme.AppShellTokens

// Hoisted composable lambdas for AccountMembershipScreens.kt

internal val accountReturnText: @Composable RowScope.() -> Unit = { Text("返回") }

/**
 * Emits only the shared section spacer, for use as its own item between lazy list sections.
 */
internal val accountSectionGap: @Composable LazyItemScope.() -> Unit = { AppSectionGap() }

internal val retryRestoreText: @Composable RowScope.() -> Unit = { Text("重试恢复") }

internal val cancelLoginText: @Composable RowScope.() -> Unit = { Text("取消登录") }

internal val logoutText: @Composable RowScope.() -> Unit = { Text("退出") }

internal val logoutAllCancelText: @Composable RowScope.() -> Unit = { Text("取消") }

/**
 * Same label as accountReturnText, for the subscription screen.
 */
internal val subscriptionReturnText: @Composable RowScope.() -> Unit = { Text("返回") }

internal val subscriptionSectionGap: @Composable LazyItemScope.() -> Unit = { AppSectionGap() }

internal val subscriptionPlansGap: @Composable LazyItemScope.() -> Unit = { AppSectionGap() }

internal val pendingOrderCancelText: @Composable RowScope.() -> Unit = { Text("取消订单") }

internal val reloadText: @Composable RowScope.() -> Unit = { Text("重新加载") }

/**
 * Uses the theme's secondary color so this note stands apart from primary text.
 */
internal val channelUnavailableNote: @Composable LazyItemScope.() -> Unit = { Text(
            "此渠道暂未开放支付，可查看账户与用量。",
            color = AppShellTokens.secondary,
        ) }

internal val closeText: @Composable RowScope.() -> Unit = { Text("关闭") }

/**
 * Has no receiver, so it fits slots that take a plain composable, unlike the row-scoped labels.
 */
internal val cancelPendingOrderQuestion: @Composable () -> Unit = { Text("取消待支付订单？") }

internal val cancelResultNote: @Composable () -> Unit = { Text("取消结果以服务端确认状态为准。") }

internal val confirmCancelOrderText: @Composable RowScope.() -> Unit = { Text("取消订单") }

internal val keepSubscriptionText: @Composable RowScope.() -> Unit = { Text("继续保留") }

internal val upgradeToMaxText: @Composable () -> Unit = { Text("升级至 Max") }

internal val confirmUpgradeText: @Composable RowScope.() -> Unit = { Text("确认升级") }

internal val upgradeCancelText: @Composable RowScope.() -> Unit = { Text("取消") }
