/*
 * Compose screens for account sign-in and for plans, usage and checkout, driven by AccountState
 * and AppShellState. AccountScreen shows the sign-in status and sends login, cancel, restore-retry
 * and logout taps to AccountMembershipActions. SubscriptionScreen shows the current plan and
 * usage, any pending order, plan cards priced for the chosen billing cycle, and a checkout sheet
 * with a payment QR drawn by PaymentQrImage. Neither screen edits account or purchase data itself:
 * it calls an action, and the result comes back as new state, while dialogs, the sheet and the
 * cycle choice live in remembered local state. The mapping functions turn enum states and server
 * error codes into user-facing text, with a generic fallback for anything unlisted.
 */
package com.pelvavex.xiangdu.ui.screens

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvavex.xiangdu.account.AccountAuthState
import com.pelvavex.xiangdu.account.AccountLoginState
import com.pelvavex.xiangdu.account.AccountMembershipActions
import com.pelvavex.xiangdu.account.AccountState
import com.pelvavex.xiangdu.membership.PlanAction
import com.pelvavex.xiangdu.membership.formatAudioQuantity
import com.pelvavex.xiangdu.membership.formatMoney
import com.pelvavex.xiangdu.membership.planAction
import com.pelvavex.xiangdu.purchase.PaymentQr
import com.pelvavex.xiangdu.purchase.PurchaseState
import com.pelvavex.xiangdu.purchase.PurchaseView
import com.pelvavex.xiangdu.ui.components.AppScreen
import com.pelvavex.xiangdu.ui.components.AppSectionGap
import com.pelvavex.xiangdu.ui.components.SettingsRow
import com.pelvavex.xiangdu.ui.components.SettingsSection
import com.pelvavex.xiangdu.ui.components.SettingsValueRow
import com.pelvavex.xiangdu.ui.theme.AppShellTokens
import com.pelvavex.xiangdu.ui.theme.xiangduAction
import com.pelvavex.xiangdu.ui.theme.xiangduError
import com.pelvavex.xiangdu.viewmodel.AppShellState
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Builds a new formatter on each call and renders the instant in the device's current time zone,
 * so the same Instant can show a different wall-clock time on devices set to other zones.
 */
private fun date(value: Instant): String = DateTimeFormatter
    .ofPattern("yyyy年M月d日 HH:mm")
    .withZone(ZoneId.systemDefault())
    .format(value)

/**
 * The branch order decides the label. Authentication is checked first, so a signed-in user's name
 * wins over any leftover login state. A login in progress is checked before RESTORING, so
 * authState RESTORING with loginState EXCHANGING shows the "logging in" text, not the "restoring"
 * text.
 */
fun accountStatusText(
    account: AccountState,
): String = when {
    // Falls back to a generic signed-in label when there is no user object or it has no display
    // name.
    account.authState == AccountAuthState.AUTHENTICATED ->
        account.user?.displayName ?: "已登录"
    // These same three login states count as "in progress" in AccountScreen below; the two lists
    // must be kept in step.
    account.loginState in setOf(
        AccountLoginState.LAUNCHING_WECHAT,
        AccountLoginState.EXCHANGING,
        AccountLoginState.LOADING_PROFILE,
    ) -> "正在登录"
    account.authState == AccountAuthState.RESTORING -> "正在恢复登录"
    else -> "未登录"
}

/**
 * Shows one of three mutually exclusive panels: a signed-in panel, a restoring panel or a login
 * panel, picked by authState. The avatar and the error line sit above that choice and can appear
 * in any panel.
 */
@Composable
fun AccountScreen(
    account: AccountState,
    actions: AccountMembershipActions,
    onBack: () -> Unit,
    onPlans: () -> Unit,
) {
    // Works as a three-way switch for the logout dialog: null means no dialog, false means log out
    // this device only, and true means log out all devices. Both logout rows only set this value;
    // the action runs after the dialog is confirmed.
    var logoutAll by remember { mutableStateOf<Boolean?>(null) }
    AppScreen {
        item {
            TextButton(onClick = onBack) { Text("返回") }
            XiangduScreenTitle("账号", "管理你的响牍账户。")
        }
        item { AppSectionGap() }
        item {
            SettingsSection("当前账户") {
                // The avatar is drawn only when the user has a data URL, and AccountAvatar draws
                // nothing if it cannot decode it.
                account.user?.avatarDataUrl?.let { AccountAvatar(it) }
                SettingsValueRow(
                    "微信账户",
                    value = accountStatusText(account),
                    modifier = Modifier.testTag("account-profile"),
                )
                // Any error code is shown whatever the auth state, so a failed restore or login
                // shows its message next to that panel.
                account.errorCode?.let { AccountErrorText(it) }
                // Plan navigation and both logout rows are offered only to an authenticated
                // account.
                if (account.authState == AccountAuthState.AUTHENTICATED) {
                    SettingsRow("套餐与用量", onClick = onPlans)
                    SettingsRow(
                        "退出当前设备",
                        modifier = Modifier.testTag("account-logout-current"),
                        destructive = true,
                        onClick = { logoutAll = false },
                    )
                    SettingsRow(
                        "退出所有设备",
                        modifier = Modifier.testTag("account-logout-all"),
                        destructive = true,
                        onClick = { logoutAll = true },
                    )
                } else if (account.authState == AccountAuthState.RESTORING) {
                    Text(
                        "正在恢复登录状态",
                        modifier = Modifier.padding(16.dp),
                        color = AppShellTokens.secondary,
                    )
                    // A retry is offered only once restoring has reported an error; while it is
                    // still running, only the status text shows.
                    if (account.errorCode != null) {
                        TextButton(onClick = actions.retryRestore) { Text("重试恢复") }
                    }
                } else {
                    // True while the login flow is in one of its three in-flight steps; it
                    // disables the login button so a second login cannot start on top of the
                    // first.
                    val launching = account.loginState in setOf(
                        AccountLoginState.LAUNCHING_WECHAT,
                        AccountLoginState.EXCHANGING,
                        AccountLoginState.LOADING_PROFILE,
                    )
                    // The helper text follows the login step, and any other login state, including
                    // FAILED, shows the default invitation to log in.
                    Text(
                        when (account.loginState) {
                            AccountLoginState.LAUNCHING_WECHAT -> "请在微信中完成授权。"
                            AccountLoginState.EXCHANGING -> "正在登录响牍…"
                            AccountLoginState.LOADING_PROFILE -> "正在加载账户…"
                            else -> "使用微信登录响牍。"
                        },
                        modifier = Modifier.padding(horizontal = 16.dp),
                        color = AppShellTokens.secondary,
                    )
                    PrimaryAccountButton(
                        "微信登录",
                        actions.login,
                        enabled = !launching,
                        tag = "account-login",
                    )
                    // Cancel is offered only while waiting on the WeChat hand-off or after a
                    // failure; it is hidden during the exchange and profile-loading steps.
                    if (account.loginState == AccountLoginState.LAUNCHING_WECHAT ||
                        account.loginState == AccountLoginState.FAILED
                    ) {
                        TextButton(
                            onClick = actions.cancelLogin,
                            modifier = Modifier.testTag("account-login-cancel"),
                        ) { Text("取消登录") }
                    }
                }
            }
        }
    }
    // The dialog exists only while logoutAll is non-null. Confirming resets the flag before
    // calling the action, so the dialog closes even if the action changes state at once.
    // Dismissing or tapping cancel only resets the flag.
    logoutAll?.let { all ->
        AlertDialog(
            onDismissRequest = { logoutAll = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        logoutAll = null
                        if (all) actions.logoutAll() else actions.logoutCurrent()
                    },
                    modifier = Modifier.testTag("account-confirm-logout"),
                ) { Text("确认退出") }
            },
            dismissButton = { TextButton({ logoutAll = null }) { Text("取消") } },
            title = { Text(if (all) "退出所有设备？" else "退出当前设备？") },
            text = {
                Text(
                    if (all) "所有设备都需要重新登录。本机数据将保留。"
                    else "本机数据将保留。",
                )
            },
        )
    }
}

/**
 * Decodes an image data URL into a bitmap scaled down to at most about 256 px per side, and draws
 * it as a 56 dp circle. Any decode failure draws nothing.
 */
@Composable
private fun AccountAvatar(dataUrl: String) {
    // Keyed on the data URL, so decoding runs once per distinct URL and not on every
    // recomposition.
    val bitmap = remember(dataUrl) {
        try {
            // Takes everything after the first comma as the Base64 payload. If there is no comma,
            // substringAfter returns the whole string, which is then decoded as Base64. Bad Base64
            // throws, and the catch below turns that into null.
            val data = Base64.decode(dataUrl.substringAfter(','), Base64.DEFAULT)
            // With inJustDecodeBounds set, this first pass reads only the image size into the
            // options; it allocates no pixels and its return value is ignored.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
            // A payload that is not a decodable image leaves the bounds unset, so the second, full
            // decode is skipped and nothing is shown.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@remember null as ImageBitmap?
            val options = BitmapFactory.Options().apply { inSampleSize = 1 }
            // Doubles the sample size until both sides fit within 256 px after integer division.
            // For a 1000×600 image: at 1 the width is 1000, at 2 it is 500, at 4 it is 250 and the
            // height 150, so the loop stops at inSampleSize 4.
            while (
                bounds.outWidth / options.inSampleSize > 256 ||
                bounds.outHeight / options.inSampleSize > 256
            ) {
                options.inSampleSize *= 2
            }
            // The second, full decode uses the chosen sample size; it can still return null, which
            // gives a null bitmap.
            BitmapFactory.decodeByteArray(data, 0, data.size, options)?.asImageBitmap()
        } catch (_: Exception) {
            null
        }
    }
    // A null bitmap from any failed step leaves the avatar out entirely, with no placeholder.
    if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = "微信头像",
                modifier = Modifier
                    .padding(16.dp)
                    .size(56.dp)
                    .clip(CircleShape)
                    .testTag("account-avatar"),
        )
    }
}

/**
 * Maps an account error code to user text. Several codes share one message (the four session and
 * authorization codes all ask the user to log in again), and any unlisted code falls back to a
 * generic "service unavailable, retry" text.
 */
@Composable
private fun AccountErrorText(code: String) {
    Text(
        when (code) {
            "WECHAT_LOGIN_EXPIRED" -> "登录已过期，请重新登录。"
            "WECHAT_AUTH_DENIED" -> "微信授权未通过，可以重新登录。"
            "WECHAT_SDK_ERROR" -> "暂时无法拉起微信，请重试。"
            "ACCOUNT_UNAUTHORIZED", "ACCOUNT_SESSION_EXPIRED",
            "ACCOUNT_REFRESH_INVALID", "ACCOUNT_SESSION_REVOKED" -> "登录已失效，请重新登录。"
            "WECHAT_NOT_INSTALLED" -> "请先安装微信，再返回响牍登录。"
            "ACCOUNT_LINK_CONFLICT" -> "微信身份存在冲突，请联系支持。"
            "WECHAT_STATE_STORAGE_FAILED" -> "微信授权未完成，请重新登录。"
            "WECHAT_INVALID_RESPONSE" -> "微信授权未完成，请重新登录。"
            "WECHAT_LAUNCH_FAILED" -> "暂时无法拉起微信，请重试。"
            "WECHAT_LOGIN_PRESENTATION_FAILED" -> "无法打开微信授权页面，请重试。"
            else -> "服务暂时不可用，请重试。"
        },
        modifier = Modifier
            .padding(16.dp)
            .testTag("account-error"),
        color = xiangduError,
    )
}

/**
 * Full-width primary action button with a minimum height of 52 dp. The test tag defaults to a
 * shared value, so callers that need to tell buttons apart must pass their own tag.
 */
@Composable
private fun PrimaryAccountButton(
    label: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
    tag: String = "account-action",
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
            .heightIn(min = 52.dp)
            .testTag(tag),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = xiangduAction),
    ) {
        Text(label)
    }
}

/**
 * Plans and usage screen. Server-owned data comes from shell.commercial (plans, membership, usage)
 * and shell.purchase (prices, order state, QR, upgrade quote). The remembered flags here only
 * decide which sheet or dialog is open and which billing cycle the plan cards are priced for.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubscriptionScreen(
    shell: AppShellState,
    actions: AccountMembershipActions,
    onBack: () -> Unit,
    onLogin: () -> Unit,
) {
    val commercial = shell.commercial
    val purchase = shell.purchase
    // The cycle string is compared directly with each price's billingCycle and also picks the " /
    // 月" or " / 年" suffix, so it must match the values the prices use.
    var cycle by remember { mutableStateOf("MONTHLY") }
    var checkoutOpen by remember { mutableStateOf(false) }
    var confirmCancel by remember { mutableStateOf(false) }
    var upgradeOpen by remember { mutableStateOf(false) }
    val authenticated = shell.account.authState == AccountAuthState.AUTHENTICATED
    val purchaseAvailable = true
    // Keyed on Unit, so the catalog load and the refresh run once each time the screen enters
    // composition, catalog first.
    LaunchedEffect(Unit) {
        actions.loadCatalog()
        actions.refresh()
    }
    // Closes the checkout sheet when the purchase moves to a hidden, expired or closed state. It
    // only clears the local flag and calls no action.
    LaunchedEffect(purchase.state) {
        if (purchase.state in setOf(
                PurchaseState.PENDING_HIDDEN,
                PurchaseState.EXPIRED,
                PurchaseState.CLOSED,
            )
        ) {
            checkoutOpen = false
        }
    }
    // Opens the upgrade dialog whenever a new non-null quote arrives, but only when there is no
    // order in progress, so a quote that lands while an order exists does not pop a dialog.
    LaunchedEffect(purchase.upgradeQuote) {
        if (purchase.upgradeQuote != null && purchase.orderStatus == null) {
            upgradeOpen = true
        }
    }
    // On sign-out, closes the sheet and the upgrade dialog and tells the actions to close
    // checkout. This also runs on first composition when not signed in, so closeCheckout can be
    // called on entry as well as from the dispose handler below.
    LaunchedEffect(authenticated) {
        if (!authenticated) {
            checkoutOpen = false
            upgradeOpen = false
            actions.closeCheckout()
        }
    }
    // Closes checkout whenever the screen leaves composition, so a checkout session does not
    // outlive the screen.
    DisposableEffect(Unit) {
        onDispose { actions.closeCheckout() }
    }
    AppScreen {
        item {
            TextButton(onClick = onBack) { Text("返回") }
            XiangduScreenTitle("套餐与用量", "查看额度，管理你的订阅。")
        }
        item { AppSectionGap() }
        // The purchase error is shown at the top only while the sheet is closed, because the sheet
        // shows the same error itself.
        shell.purchase.error?.takeIf { !checkoutOpen }?.let {
            item {
                Text(
                    purchaseErrorText(it),
                    modifier = Modifier.testTag("purchase-error"),
                    color = xiangduError,
                )
            }
        }
        if (!authenticated) {
            item {
                SettingsSection("账户") {
                    Text(
                        accountStatusText(shell.account),
                        modifier = Modifier.padding(16.dp),
                        color = AppShellTokens.ink,
                    )
                    // No login button is offered while a session is being restored, only the
                    // status text.
                    if (shell.account.authState != AccountAuthState.RESTORING) {
                        PrimaryAccountButton("登录响牍", onLogin)
                    }
                }
            }
        }
        if (authenticated) {
            item {
                SettingsSection("当前套餐") {
                    // Shows the raw plan value from membership, or a loading label until
                    // membership arrives.
                    SettingsValueRow(
                        "套餐",
                        value = commercial.membership?.plan
                            ?: "加载中",
                        modifier = Modifier.testTag("subscription-current-plan"),
                    )
                    commercial.membership?.let { membership ->
                        SettingsValueRow(
                            "状态",
                            value = membership.status,
                        )
                        // The paid-through row appears only when the membership carries a
                        // paidThrough instant.
                        membership.paidThrough?.let {
                            SettingsValueRow(
                                "会员有效期",
                                value = date(it),
                            )
                        }
                        // The quota period is shown as start and end on two lines, and the next
                        // reset is shown as that same period end.
                        SettingsValueRow(
                            "额度周期",
                            value = date(membership.periodStart) + "\n" +
                                date(membership.periodEnd),
                        )
                        SettingsValueRow(
                            "下次额度重置",
                            value = date(membership.periodEnd),
                        )
                    }
                    // A membership error is shown alongside any membership data that is already
                    // loaded, not in place of it.
                    commercial.membershipError?.let {
                        Text(
                            "暂时无法读取会员状态",
                            modifier = Modifier.padding(16.dp),
                            color = xiangduError,
                        )
                    }
                    // Audio quota is stored in milliseconds and formatted by formatAudioQuantity.
                    // Text usage shows a count, and a null remaining value is shown as "not
                    // provided" rather than as zero.
                    commercial.usage?.let { usage ->
                        SettingsRow(
                            title = "语音额度",
                            detail = "已用 ${formatAudioQuantity(usage.managedAudioMs.used)} / " +
                                formatAudioQuantity(usage.managedAudioMs.limit),
                            value = "剩余 ${formatAudioQuantity(usage.managedAudioMs.remaining)}",
                            modifier = Modifier.testTag("subscription-audio-usage"),
                        )
                        SettingsRow(
                            title = "文字处理",
                            detail = "已用 ${usage.managedTextRequests.used} 次",
                            value = usage.managedTextRequests.remaining
                                ?.let { "剩余 $it 次" }
                                ?: "剩余额度未提供",
                            modifier = Modifier.testTag("subscription-text-usage"),
                        )
                        SettingsValueRow(
                            title = "用量周期截止",
                            value = date(usage.periodEnd),
                        )
                    }
                    commercial.usageError?.let {
                        Text(
                            "暂时无法读取用量",
                            modifier = Modifier.padding(16.dp),
                            color = xiangduError,
                        )
                    }
                    // The refresh button stays enabled while loading and only changes its label,
                    // so repeated taps call refresh again.
                    TextButton(onClick = actions.refresh) {
                        Text(
                            if (commercial.loading) {
                                "正在刷新…"
                            } else {
                                "刷新用量"
                            },
                        )
                    }
                }
            }
        }
        item { AppSectionGap() }
        // The pending-order section is shown to signed-in users when the server reports an order
        // awaiting payment or the purchase is reconciling after payment.
        if (authenticated && (purchase.orderStatus == "PENDING_PAYMENT" ||
                purchase.state == PurchaseState.RECONCILING)
        ) {
            item {
                SettingsSection(
                    if (purchase.state == PurchaseState.RECONCILING) {
                        "权益确认中"
                    } else {
                        "待支付订单"
                    },
                ) {
                    // A missing plan code shows an empty value.
                    SettingsValueRow(
                        "套餐",
                        value = purchase.plan ?: "",
                    )
                    Text(purchaseStatusText(purchase.state), modifier = Modifier.padding(16.dp))
                    // While reconciling, the only action offered is to re-check payment. Otherwise
                    // the user can resume paying or cancel the order.
                    if (purchase.state == PurchaseState.RECONCILING) {
                        PrimaryAccountButton(
                            "刷新支付状态",
                            actions.checkPayment,
                        )
                    } else {
                        PrimaryAccountButton(
                            "继续支付",
                            {
                                // The sheet is opened before continuePayment is called, so its
                                // status text shows the progress of the resumed payment.
                                checkoutOpen = true
                                actions.continuePayment()
                            },
                            enabled = purchaseAvailable,
                        )
                        // Only opens the confirmation dialog; cancelOrder runs after it is
                        // confirmed.
                        TextButton(onClick = { confirmCancel = true }) { Text("取消订单") }
                    }
                }
            }
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Two chips set the billing cycle. Changing it re-prices every plan card, because
                // each card looks up its price by cycle.
                listOf("MONTHLY" to "按月", "YEARLY" to "按年").forEach { (value, label) ->
                FilterChip(
                    selected = cycle == value,
                    onClick = { cycle = value },
                    label = { Text(label) },
                )
                }
            }
        }
        commercial.plans.forEach { plan ->
            item {
                // Finds the price for this plan and the selected cycle. If several entries match,
                // the last one in the list is used; if none match, price stays null, the card
                // shows "no price" and the buy button is disabled.
                val price = purchase.prices.findLast {
                    it.plan == plan.code && it.billingCycle == cycle
                }
                // planAction compares the current membership plan code with this card's plan code
                // and the upgrade flag to decide the button label and whether buying is allowed.
                val action = planAction(
                    commercial.membership?.plan,
                    plan.code,
                    purchase.paidUpgradeEnabled,
                )
                SettingsSection(plan.name) {
                    SettingsValueRow(
                        "价格",
                        value = if (plan.code == "BASIC") {
                            "免费"
                        } else {
                            // The price is amountFen formatted with its currency, plus a per-month
                            // or per-year suffix taken from the selected cycle, not from the price
                            // record.
                            price?.let { formatMoney(it.amountFen, it.currency) + if (cycle == "MONTHLY") " / 月" else " / 年" } ?: "暂无价格"
                        },
                    )
                    SettingsValueRow(
                        "每月语音额度",
                        value = formatAudioQuantity(plan.entitlements.managedAudioMsMonthly),
                    )
                    SettingsValueRow(
                        "文字处理",
                        value = if (plan.entitlements.managedTextAccess) "包含" else "未包含",
                    )
                    // The label depends only on the action; any action value not listed here reads
                    // as a plain "buy".
                    PrimaryAccountButton(
                        label = when (action) {
                            PlanAction.INCLUDED -> "Basic"
                            PlanAction.RENEW -> "续费"
                            PlanAction.UPGRADE -> "升级至 Max"
                            PlanAction.UPGRADE_UNAVAILABLE -> "暂不支持升级"
                            PlanAction.UNSUPPORTED -> "暂不支持切换"
                            else -> "购买"
                        },
                        onClick = {
                            when {
                                // A signed-out user who taps an enabled button is sent to login
                                // instead of purchasing, since the enabled check below does not
                                // look at authentication.
                                !authenticated -> onLogin()
                                // An upgrade first asks for a quote. The confirmation dialog opens
                                // later, through the upgradeQuote effect, once the quote arrives.
                                action == PlanAction.UPGRADE ->
                                    actions.prepareUpgrade()
                                else -> {
                                    // For a direct purchase the sheet opens first, then the
                                    // purchase starts with the price code. The null check cannot
                                    // skip the call here, because the button is enabled only when
                                    // price is non-null.
                                    checkoutOpen = true
                                    price?.let { actions.purchase(it.code) }
                                }
                            }
                        },
                        enabled = plan.code != "BASIC" &&
                            price != null &&
                            price.available != false &&
                            purchaseAvailable &&
                            action !in setOf(
                                PlanAction.UNSUPPORTED,
                                PlanAction.UPGRADE_UNAVAILABLE,
                            ) &&
                            !purchase.state.blocksNewPurchase(),
                        tag = "subscription-purchase-${plan.code}",
                    )
                }
                AppSectionGap()
            }
        }
        // The catalog notice and retry button show whenever there is a catalog error or no prices
        // at all, which includes the time before the first price load finishes.
        if (commercial.catalogError != null || purchase.prices.isEmpty()) {
            item {
                Text("套餐或价格暂时不可用", color = AppShellTokens.secondary)
                TextButton(onClick = actions.loadCatalog) { Text("重试") }
            }
        }
        if (!purchaseAvailable) {
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("另一个设备")
                }
            }
        }
    }
    // The checkout sheet is shown only while checkoutOpen is true. Every close path clears the
    // flag and calls closeCheckout, except the state-driven effect above, which only clears the
    // flag.
    if (checkoutOpen) {
        // skipPartiallyExpanded makes the sheet open straight to full height, so the QR is visible
        // at once.
        val checkoutState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = {
                checkoutOpen = false
                actions.closeCheckout()
            },
            sheetState = checkoutState,
            containerColor = AppShellTokens.canvas,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 22.dp)
                    .navigationBarsPadding(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    "微信支付",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    purchaseStatusText(purchase.state),
                    modifier = Modifier.testTag("purchase-state"),
                )
                purchase.error?.let {
                    Text(purchaseErrorText(it), color = xiangduError)
                }
                // The amount is shown only when both the amount and the currency are present.
                if (purchase.amountFen != null && purchase.currency != null) {
                    Text(
                        formatMoney(purchase.amountFen, purchase.currency),
                    )
                }
                purchase.expiresAt?.let {
                    Text(
                        "支付有效期至 ${date(it)}",
                        color = AppShellTokens.secondary,
                    )
                }
                // The QR image and the scan-from-another-device hint appear together, only once a
                // QR payload is present.
                purchase.qr?.let { PaymentQrImage(it) }
                if (purchase.qr != null) {
                    Text(
                        "请使用另一台设备微信扫码支付。",
                        color = AppShellTokens.secondary,
                    )
                }
                // Re-checking payment is allowed only in states where a payment may have happened
                // or its outcome is unknown. It is disabled while an order or payment is being
                // created, while cancelling, and in final states.
                PrimaryAccountButton(
                    "已完成支付，刷新状态",
                    actions.checkPayment,
                    enabled = purchase.state in setOf(
                        PurchaseState.WAITING_PAYMENT,
                        PurchaseState.CHECKING_PAYMENT,
                        PurchaseState.PROVIDER_UNAVAILABLE,
                        PurchaseState.STATE_UNKNOWN,
                        PurchaseState.RECONCILING,
                    ),
                    tag = "purchase-check",
                )
                TextButton(
                    onClick = {
                        checkoutOpen = false
                        actions.closeCheckout()
                    },
                ) { Text("稍后支付") }
            }
        }
    }
    // Confirming closes both this dialog and the sheet before calling cancelOrder. Keeping the
    // order only closes the dialog.
    if (confirmCancel) {
        AlertDialog(
            onDismissRequest = { confirmCancel = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmCancel = false
                        checkoutOpen = false
                        actions.cancelOrder()
                    },
                ) { Text("取消订单") }
            },
            dismissButton = { TextButton({ confirmCancel = false }) { Text("保留订单") } },
            title = { Text("取消未支付订单？") },
            text = { Text("未支付订单会被关闭。已完成支付后请勿重复下单。") },
        )
    }
    // The dialog needs both the flag and a quote. If the quote becomes null while the flag is
    // still true, the dialog disappears without clearing the flag.
    if (upgradeOpen) {
        purchase.upgradeQuote?.let { quote ->
            AlertDialog(
                onDismissRequest = { upgradeOpen = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            upgradeOpen = false
                            checkoutOpen = true
                            actions.confirmUpgrade()
                        },
                    ) { Text("确认升级") }
                },
                dismissButton = { TextButton({ upgradeOpen = false }) { Text("取消") } },
                title = { Text("升级至 Max") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(
                            if (quote.effectiveImmediately) {
                                "升级后立即生效。"
                            } else {
                                "生效时间以服务端确认为准。"
                            },
                        )
                        if (quote.newCycle) {
                            Text("升级后开启新的服务端会员周期。")
                        }
                        // The three amounts come straight from the quote: the full target price,
                        // the credit for unused time, and the amount charged now. Nothing is
                        // computed from the first two here.
                        Text("套餐价格：${formatMoney(quote.targetFullPriceFen, quote.currency)}")
                        Text(
                            "未使用权益抵扣：${formatMoney(
                                quote.unusedSourceCreditFen,
                                quote.currency,
                            )}",
                        )
                        Text("本次支付：${formatMoney(quote.amountFen, quote.currency)}")
                        Text("报价有效期至 ${date(quote.quoteExpiresAt)}")
                    }
                },
            )
        }
    }
}

/**
 * Draws a square QR from its module grid. It first paints the whole 224 dp canvas white, then
 * fills one dark square for each module that qr.isBlack reports.
 */
@Composable
fun PaymentQrImage(qr: PaymentQr) {
    Canvas(
        modifier = Modifier
            .size(224.dp)
            .testTag("native-payment-qr"),
    ) {
        drawRect(Color.White)
        // Each module's side is the canvas width divided by the module count, as a float. For a
        // 616 px wide canvas and a 29-module QR, cell is about 21.24 px, and module (3, 5) starts
        // at about (63.7, 106.2). The grid fills the canvas edge to edge with no extra margin. A
        // size of 0 gives an infinite cell, but the loops then do nothing.
        val cell = size.width / qr.size
        for (y in 0 until qr.size) {
            for (x in 0 until qr.size) {
                if (qr.isBlack(x, y)) {
                    drawRect(
                        Color(0xFF151A23),
                        topLeft = Offset(x * cell, y * cell),
                        size = Size(cell, cell),
                    )
                }
            }
        }
    }
}

/**
 * Maps each purchase state to a status line. Any state not listed, such as an initial or idle one,
 * shows the generic "preparing payment" text.
 */
fun purchaseStatusText(
    state: PurchaseState,
): String = when (state) {
    PurchaseState.CREATING_ORDER -> "正在创建订单"
    PurchaseState.CREATING_PAYMENT -> "正在准备支付二维码"
    PurchaseState.WAITING_PAYMENT -> "等待支付"
    PurchaseState.CHECKING_PAYMENT -> "正在确认支付状态"
    PurchaseState.PENDING_HIDDEN -> "订单待支付，可继续支付"
    PurchaseState.CANCELLING -> "正在取消订单"
    PurchaseState.PAID -> "支付成功，权益已更新"
    PurchaseState.RECONCILING -> "支付已确认，正在核对会员权益"
    PurchaseState.PROVIDER_UNAVAILABLE -> "支付服务暂时不可用，请稍后刷新"
    PurchaseState.STATE_UNKNOWN -> "支付状态待确认，请刷新服务端状态"
    PurchaseState.EXPIRED -> "订单已过期"
    PurchaseState.CLOSED -> "订单已关闭"
    PurchaseState.FAILED -> "暂时无法完成操作，请重试"
    else -> "准备支付"
}

/**
 * Maps server purchase error codes to user text. Price codes ask the user to reload plans,
 * provider failures say the order is kept, and any unlisted code gives a generic retry message.
 */
fun purchaseErrorText(
    code: String,
): String = when (code) {
    "ACCOUNT_UNAUTHORIZED" -> "登录已失效，请重新登录。"
    "PRICE_NOT_ACTIVE", "PRICE_NOT_FOUND", "PURCHASE_NOT_AVAILABLE" ->
        "当前价格不可用，请重新加载套餐。"
    "PENDING_ORDER_EXISTS" -> "已有待处理订单，请继续支付或取消。"
    "PAYMENT_PROVIDER_UNAVAILABLE",
    "PAYMENT_PROVIDER_TIMEOUT",
    "PAYMENT_NOT_CONFIGURED" -> "支付服务暂时不可用，订单将保留。"
    "PAYMENT_PROVIDER_STATE_UNKNOWN" -> "尚未确认支付结果，请刷新服务端状态。"
    "PAYMENT_MEMBERSHIP_RECONCILIATION_REQUIRED" ->
        "支付已确认，会员权益仍在核对，请刷新状态。"
    else -> "暂时无法完成操作，请重试。"
}
