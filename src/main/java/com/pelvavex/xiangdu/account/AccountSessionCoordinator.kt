/*
 * A single coroutine loop makes every account change in turn. Public methods put commands on a
 * bounded channel, and the loop started by startOnce handles them one at a time. After each
 * command, or after 250 ms with no command, it checks whether a pending login has expired and
 * whether the token needs refreshing. The state lives in an AtomicReference snapshot that pairs
 * the public AccountState with the access token and its expiry, and publish mirrors the snapshot
 * into the StateFlow. A session is installed only by applyTokens, which stores the refresh token
 * before publishing. Native WeChat login moves from launch to callback, code exchange and profile
 * load, and any failure becomes an error code.
 */
package com.pelvavex.xiangdu.account

import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select

internal class AccountSessionCoordinator(
    private val credentials: AccountCredentials,
    private val api: AccountApi,
    private val device: AccountDeviceCredentials,
    private val scope: CoroutineScope,
    private val clock: TokenClock = SystemTokenClock,
    private val launcher: NativeWechatLauncher = NativeWechatLauncher { },
    private val nativeLogin: NativeWechatLogin = NativeWechatLogin(MemoryWechatPendingStore(), clock)
) {
    // With a capacity of 8, trySend in the non-suspending methods fails when the buffer is full.
    // receiveWechatResponse, acceptTokens and clearCredentials use send instead, so they suspend
    // until there is room.
    private val commands = Channel<Command>(8)
    private val started = AtomicBoolean(false)
    private val snapshot = AtomicReference(Snapshot(AccountState()))
    private val mutableState = MutableStateFlow(AccountState())
    // This is the monotonic time in milliseconds before which refreshIfNeeded does nothing.
    // retryLater sets it 30 s ahead and applyTokens resets it to the current time, and it is only
    // touched inside the loop coroutine.
    private var nextRefreshRetry = 0L

    val state: StateFlow<AccountState> = mutableState.asStateFlow()

    fun startOnce() {
        // compareAndSet ensures the loop is launched at most once, even when several threads call
        // startOnce at the same moment.
        if (!started.compareAndSet(false, true)) return
        scope.launch {
            // restore finishes before the first command is read, so commands sent during start-up
            // wait in the channel.
            restore()
            observePendingLogin()
            // Commands are processed one at a time; the short timeout lets the
            // loop also check login expiry and token refresh regularly.
            while (true) {
                // A null result means 250 ms passed without a command; the periodic checks below
                // still run. A command is either taken and handled or left in the channel.
                when (val command = @OptIn(ExperimentalCoroutinesApi::class) select<Command?> {
                    commands.onReceive { it }
                    onTimeout(250) { null }
                }) {
                    Command.Restore -> restore()
                    Command.Login -> startLoginNow()
                    Command.CancelLogin -> try {
                        nativeLogin.cancel()
                        loginState(AccountLoginState.IDLE, null)
                    } catch (_: Exception) {
                        loginFailure("WECHAT_STATE_STORAGE_FAILED")
                    }
                    Command.ObserveLogin -> observePendingLogin()
                    is Command.WechatResponse -> handleWechatResponse(command.response)
                    is Command.Logout -> logoutNow(command.all)
                    is Command.Accept -> try {
                        // The caller of acceptTokens is awaiting result, so it is completed on
                        // both success and failure. Cancellation is rethrown so that it stops the
                        // loop instead of being handed to the caller.
                        applyTokens(command.tokens)
                        command.result.complete(Unit)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        command.result.completeExceptionally(error)
                    }
                    is Command.Clear -> {
                        // This branch always completes normally because deleteBestEffort swallows
                        // storage errors.
                        deleteBestEffort()
                        anonymous()
                        command.result.complete(Unit)
                    }
                    null -> Unit
                }
                // These checks run after every handled command and after every idle tick.
                expirePendingLogin()
                refreshIfNeeded()
            }
        }
    }

    fun retryRestore() {
        startOnce()
        commands.trySend(Command.Restore)
    }

    fun startLogin() {
        startOnce()
        commands.trySend(Command.Login)
    }

    fun cancelLogin() {
        // This does not call startOnce. If the loop was never started, the command waits in the
        // channel until something else starts it.
        commands.trySend(Command.CancelLogin)
    }

    fun observeActiveLogin() {
        commands.trySend(Command.ObserveLogin)
    }

    fun receiveWechatResponse(response: NativeWechatResponse) {
        startOnce()
        // The send runs in its own coroutine so the caller never suspends, and a full channel
        // delays the response instead of dropping it.
        scope.launch { commands.send(Command.WechatResponse(response)) }
    }

    fun logout(all: Boolean = false) {
        startOnce()
        commands.trySend(Command.Logout(all))
    }

    // The token is returned only when the state is AUTHENTICATED, the token is non-empty and it is
    // still sufficient. An authenticated but insufficient token first queues a Restore and polls
    // the snapshot every 25 ms. The poll ends early only once a sufficient, non-restoring snapshot
    // appears; otherwise it runs the full 3 s and the result is null.
    suspend fun requestAccessToken(): String? {
        startOnce()
        val current = snapshot.get()
        if (
            current.view.authState == AccountAuthState.AUTHENTICATED &&
            !current.sufficient()
        ) {
            commands.trySend(Command.Restore)
            withTimeoutOrNull(REQUEST_WAIT_MS) {
                while (true) {
                    val latest = snapshot.get()
                    if (latest.view.authState != AccountAuthState.RESTORING && latest.sufficient()) {
                        break
                    }
                    delay(25)
                }
            }
        }
        val latest = snapshot.get()
        return latest.access.takeIf {
            latest.view.authState == AccountAuthState.AUTHENTICATED &&
                it.isNotEmpty() &&
                latest.sufficient()
        }
    }

    suspend fun acceptTokens(tokens: AccountTokens) {
        startOnce()
        // The loop completes the deferred, so the caller stays suspended until the tokens are
        // committed, and await rethrows any applyTokens failure here.
        CompletableDeferred<Unit>().also { result ->
            commands.send(Command.Accept(tokens, result))
            result.await()
        }
    }

    suspend fun clearCredentials() {
        startOnce()
        CompletableDeferred<Unit>().also { result ->
            commands.send(Command.Clear(result))
            result.await()
        }
    }

    // The access token must stay valid for at least two more minutes.
    private fun Snapshot.sufficient(): Boolean {
        val accepted = expiry ?: return false
        // isAfter is strict. A token with 150 s left is sufficient, but one with 90 s or exactly
        // 120 s left is not.
        return accepted.isAfter(clock.utcNow().plusSeconds(120L))
    }

    private suspend fun restore() {
        val current = snapshot.get()
        // The state becomes RESTORING and login progress is cleared, while the old token and
        // expiry are kept. requestAccessToken will not return that token until the state is
        // AUTHENTICATED again.
        publish(Snapshot(current.view.copy(
            authState = AccountAuthState.RESTORING,
            loginState = AccountLoginState.IDLE,
            errorCode = null,
            loginExpiresAt = null
        ), current.access, current.expiry))
        // A storage read error ends signed out with ACCOUNT_SERVICE_UNAVAILABLE. A null or empty
        // token ends signed out with no error code.
        val refreshToken = try {
            credentials.readRefreshToken()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            anonymous("ACCOUNT_SERVICE_UNAVAILABLE")
            return
        }
        if (refreshToken.isNullOrEmpty()) {
            anonymous()
            return
        }
        val deviceToken = waitForDevice()
        // If no device token arrives in time, the stored refresh token is kept and the state stays
        // RESTORING with an error, so retryRestore can try again.
        if (deviceToken == null) {
            restoringError("ACCOUNT_SERVICE_UNAVAILABLE")
            return
        }
        try {
            val tokens = api.refresh(deviceToken, refreshToken)
            try {
                applyTokens(tokens)
            } catch (_: TokenCommitFailure) {
                // A failed commit leaves no usable session (an empty token, or one that could not
                // be stored and whose server session was ended), so the restore ends signed out,
                // as in refreshIfNeeded.
                anonymous("ACCOUNT_SERVICE_UNAVAILABLE")
                return
            }
            // A failed profile load is ignored, and the session stays authenticated with the user
            // from the refresh response.
            try {
                updateUser(api.me(tokens.accessToken))
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Errors that are not AccountApiError are wrapped in a default one. Only a terminal
            // error deletes the stored refresh token.
            val stable = error as? AccountApiError ?: AccountApiError()
            if (stable.terminal) {
                deleteBestEffort()
                anonymous(stable.code)
            } else {
                restoringError(stable.code)
            }
        }
    }

    // A login starts only when signed out and when no exchange or profile load is in flight. The
    // pending state left by a FAILED attempt is cancelled so that begin creates a new one. An
    // existing pending login is shown again without relaunching WeChat.
    private suspend fun startLoginNow() {
        val current = snapshot.get().view
        if (current.authState != AccountAuthState.ANONYMOUS ||
            current.loginState in setOf(AccountLoginState.EXCHANGING, AccountLoginState.LOADING_PROFILE)
        ) return
        try {
            if (current.loginState == AccountLoginState.FAILED) nativeLogin.cancel()
            val pending = nativeLogin.pending()
            if (pending != null) {
                loginState(AccountLoginState.LAUNCHING_WECHAT, null, pending.expiresAt)
            } else {
                val started = nativeLogin.begin()
                loginState(AccountLoginState.LAUNCHING_WECHAT, null, started.expiresAt)
                launcher.launch(started.state)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Pending state is cleared before the failure is reported, so the next startLogin
            // starts fresh.
            cancelPendingLogin()
            loginFailure((error as? AccountApiError)?.code ?: "WECHAT_SDK_ERROR")
        }
    }

    // Errors from cancel are ignored because every caller reports its own outcome.
    private fun cancelPendingLogin() {
        try {
            nativeLogin.cancel()
        } catch (_: Exception) {
        }
    }

    // A stored pending login is shown as LAUNCHING_WECHAT with its deadline, but only while signed
    // out and idle; WeChat is not launched again.
    private fun observePendingLogin() {
        if (snapshot.get().view.authState != AccountAuthState.ANONYMOUS ||
            snapshot.get().view.loginState != AccountLoginState.IDLE
        ) return
        try {
            nativeLogin.pending()?.also { pending ->
                loginState(AccountLoginState.LAUNCHING_WECHAT, null, pending.expiresAt)
            }
        } catch (error: Exception) {
            loginFailure((error as? AccountApiError)?.code ?: "WECHAT_STATE_STORAGE_FAILED")
        }
    }

    private fun expirePendingLogin() {
        val current = snapshot.get().view
        val expiresAt = current.loginExpiresAt
        // A deadline equal to the current time already counts as expired, because isAfter is
        // false. The check normally fires within one 250 ms tick of the deadline.
        if (current.loginState == AccountLoginState.LAUNCHING_WECHAT &&
            expiresAt != null && !expiresAt.isAfter(clock.utcNow())
        ) {
            cancelPendingLogin()
            loginState(AccountLoginState.EXPIRED, "WECHAT_LOGIN_EXPIRED")
        }
    }

    private suspend fun handleWechatResponse(response: NativeWechatResponse) {
        try {
            // consume decides whether the callback belongs to the pending login, and an Ignored
            // result leaves the state untouched.
            when (val callback = nativeLogin.consume(response)) {
                WechatCallbackResult.Ignored -> Unit
                WechatCallbackResult.Cancelled -> loginState(AccountLoginState.IDLE, null)
                is WechatCallbackResult.Failed -> loginFailure(callback.errorCode)
                is WechatCallbackResult.Authorized -> {
                    loginState(AccountLoginState.EXCHANGING, null)
                    val deviceToken = waitForDevice()
                    if (deviceToken == null) {
                        loginFailure("ACCOUNT_SERVICE_UNAVAILABLE")
                        return
                    }
                    // A failed exchange falls through to the outer catch and is reported as
                    // FAILED.
                    val tokens = api.nativeWechatExchange(deviceToken, callback.code)
                    loginState(AccountLoginState.LOADING_PROFILE, null)
                    val user = try {
                        api.me(tokens.accessToken)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // Drop the new server session when the profile cannot be loaded.
                        try {
                            api.logout(tokens.accessToken)
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (_: Exception) {
                        }
                        loginFailure((error as? AccountApiError)?.code ?: "ACCOUNT_SERVICE_UNAVAILABLE")
                        return
                    }
                    // The profile loaded above replaces the user in the exchange result before the
                    // tokens are committed.
                    applyTokens(AccountTokens(
                        tokens.accessToken,
                        tokens.refreshToken,
                        tokens.accessExpiresAt,
                        user
                    ))
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            loginFailure((error as? AccountApiError)?.code ?: "ACCOUNT_SERVICE_UNAVAILABLE")
        }
    }

    private suspend fun logoutNow(all: Boolean) {
        val access = snapshot.get().access
        // With no access token there is no server session to end, so only local cleanup runs.
        if (access.isEmpty()) {
            deleteBestEffort()
            anonymous()
            return
        }
        try {
            if (all) api.logoutAll(access) else api.logout(access)
            deleteBestEffort()
            anonymous()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val stable = error as? AccountApiError ?: AccountApiError()
            if (stable.terminal) {
                deleteBestEffort()
                anonymous(stable.code)
            } else {
                // A non-terminal failure keeps the session and token and only sets the error code,
                // so the user stays signed in and can retry the logout.
                val current = snapshot.get()
                publish(Snapshot(
                    current.view.copy(errorCode = stable.code),
                    current.access,
                    current.expiry
                ))
            }
        }
    }

    // loginState, errorCode and loginExpiresAt are replaced together, so leaving out expiresAt
    // clears any earlier deadline.
    private fun loginState(value: AccountLoginState, code: String?, expiresAt: Instant? = null) {
        val current = snapshot.get()
        publish(Snapshot(current.view.copy(
            loginState = value,
            errorCode = code,
            loginExpiresAt = expiresAt
        ), current.access, current.expiry))
    }

    private fun loginFailure(code: String?) = loginState(AccountLoginState.FAILED, code)

    private suspend fun refreshIfNeeded() {
        val current = snapshot.get()
        // A refresh runs only when no backoff is active, the user is authenticated and the token
        // has two minutes or less left.
        if (clock.monotonicMillis() < nextRefreshRetry ||
            current.view.authState != AccountAuthState.AUTHENTICATED ||
            current.sufficient()
        ) return
        val refresh = try { credentials.readRefreshToken() } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) { null }
        // A refresh token that is missing or cannot be read ends the session with
        // ACCOUNT_UNAUTHORIZED.
        if (refresh == null) {
            deleteBestEffort()
            anonymous("ACCOUNT_UNAUTHORIZED")
            return
        }
        val deviceToken = waitForDevice()
        if (deviceToken == null) {
            retryLater("ACCOUNT_SERVICE_UNAVAILABLE")
            return
        }
        try {
            applyTokens(api.refresh(deviceToken, refresh))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            val stable = error as? AccountApiError ?: AccountApiError()
            when {
                stable.terminal -> {
                    deleteBestEffort()
                    anonymous(stable.code)
                }
                // TokenCommitFailure is an AccountApiError, so the terminal branch is checked
                // first. Any other non-terminal failure keeps the session and backs off.
                error is TokenCommitFailure -> anonymous("ACCOUNT_SERVICE_UNAVAILABLE")
                else -> retryLater(stable.code)
            }
        }
    }

    private suspend fun applyTokens(tokens: AccountTokens) {
        // Empty tokens are rejected before anything is stored or published.
        if (tokens.accessToken.isEmpty() || tokens.refreshToken.isEmpty()) {
            throw TokenCommitFailure()
        }
        try {
            // The refresh token is stored before publishing, so a published session always has a
            // stored refresh token behind it. If storage fails, the new server session is logged
            // out and the stored token is deleted.
            credentials.replaceRefreshToken(tokens.refreshToken)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // The refresh token could not be stored, so end the server session too.
            try {
                api.logout(tokens.accessToken)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
            }
            deleteBestEffort()
            throw TokenCommitFailure()
        }
        // A fresh AccountState is built here, which drops any error code and login deadline.
        publish(Snapshot(
            view = AccountState(
                authState = AccountAuthState.AUTHENTICATED,
                loginState = AccountLoginState.SUCCEEDED,
                user = tokens.user.toView()
            ),
            access = tokens.accessToken,
            expiry = tokens.accessExpiresAt
        ))
        // The backoff is reset so the next check may refresh at once if needed.
        nextRefreshRetry = clock.monotonicMillis()
    }

    private suspend fun waitForDevice(): String? {
        // A ready device token is returned at once. Otherwise retry is requested and the token is
        // polled every 250 ms for up to 12 s, with null on timeout.
        device.preparedToken()?.let { return it }
        device.retry()
        return withTimeoutOrNull(DEVICE_WAIT_MS) {
            while (true) {
                delay(250)
                device.preparedToken()?.let { return@withTimeoutOrNull it }
            }
            // The loop only exits through the labelled return or the timeout; this null just gives
            // the block its nullable type.
            @Suppress("UNREACHABLE_CODE")
            null
        }
    }

    // Building the view suspends on api.avatarDataUrl, so every caller must be a suspend function.
    private suspend fun AccountUser.toView(): AccountUserState = AccountUserState(
        displayName,
        api.avatarDataUrl(avatarUrl)
    )

    private suspend fun updateUser(user: AccountUser) {
        val current = snapshot.get()
        publish(Snapshot(
            current.view.copy(user = user.toView()),
            current.access,
            current.expiry
        ))
    }

    // The snapshot is set before the flow, so a collector that reacts to the new state reads a
    // matching snapshot.
    private fun publish(value: Snapshot) {
        snapshot.set(value)
        mutableState.value = value.view
    }

    // The access token, expiry and user are all dropped, leaving only the optional error code.
    private fun anonymous(code: String? = null) {
        publish(Snapshot(
            AccountState(
                authState = AccountAuthState.ANONYMOUS,
                errorCode = code
            )
        ))
    }

    // The access token and user are dropped while RESTORING is kept, so requestAccessToken returns
    // null until a restore succeeds.
    private fun restoringError(code: String?) {
        publish(Snapshot(
            snapshot.get().view.copy(
                authState = AccountAuthState.RESTORING,
                user = null,
                errorCode = code
            )
        ))
    }

    private fun retryLater(code: String?) {
        // For example, at a monotonic time of 5_000 the next refresh may not run before 35_000.
        // The session and token are kept in the meantime.
        nextRefreshRetry = clock.monotonicMillis() + 30_000L
        val current = snapshot.get()
        publish(Snapshot(current.view.copy(errorCode = code), current.access, current.expiry))
    }

    private fun deleteBestEffort() {
        try {
            credentials.deleteRefreshToken()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        }
    }

    // An empty access value means there is no server session.
    private class Snapshot(
        val view: AccountState,
        val access: String = "",
        val expiry: Instant? = null
    )

    // Each command is handled by the loop in startOnce in the order it was sent.
    private sealed interface Command {
        data object Restore : Command
        data object Login : Command
        data object CancelLogin : Command
        data object ObserveLogin : Command
        class WechatResponse(val response: NativeWechatResponse) : Command
        class Logout(val all: Boolean) : Command
        class Accept(
            val tokens: AccountTokens,
            val result: CompletableDeferred<Unit>
        ) : Command
        class Clear(val result: CompletableDeferred<Unit>) : Command
    }

    // This is thrown when tokens are empty or cannot be stored, and restore and refreshIfNeeded
    // answer it by signing out.
    private class TokenCommitFailure : AccountApiError()

    companion object {
        /**
         * DEVICE_WAIT_MS bounds waitForDevice, and REQUEST_WAIT_MS bounds the wait in
         * requestAccessToken.
         */
        const val DEVICE_WAIT_MS = 12_000L
        const val REQUEST_WAIT_MS = 3_000L
    }
}
