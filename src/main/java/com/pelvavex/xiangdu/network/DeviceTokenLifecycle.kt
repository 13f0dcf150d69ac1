/*
 * Keeps a device access token ready by registering or refreshing through DeviceAuthApi and
 * persisting the refresh token in DeviceCredentials. One background coroutine, launched on the
 * given scope, prepares a token and then wakes every 30 seconds or on a retry signal to refresh it
 * when needed. Callers read the cached token with preparedToken, or suspend in requestToken until
 * a token appears, an error is recorded, or the wait times out. The volatile prepared and failure
 * fields carry results from the loop to callers.
 */
package com.pelvavex.xiangdu.network

import com.pelvavex.xiangdu.account.AccountDeviceCredentials
import com.pelvavex.xiangdu.account.SystemTokenClock
import com.pelvavex.xiangdu.account.TokenClock

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class DeviceTokenLifecycle(
    private val api: DeviceAuthApi,
    private val credentials: DeviceCredentials,
    private val scope: CoroutineScope,
    private val clock: TokenClock = SystemTokenClock,
) : AccountDeviceCredentials {
    private val mutex = Mutex()
    private val started = AtomicBoolean(false)
    /**
     * Holds up to 8 pending retry signals; trySend drops a signal when the buffer is full.
     */
    private val commands = Channel<Unit>(8)

    @Volatile private var prepared: Prepared? = null
    @Volatile private var failure: DeviceAuthError? = null

    /**
     * The first call starts the loop, which prepares at once; later calls wake the loop early to
     * force a refresh.
     */
    override fun retry() {
        if (!started.get()) {
            startOnce()
        } else {
            commands.trySend(Unit)
        }
    }

    /**
     * A token counts only with more than 30 s left: expiresAt 100_000 at time 75_000 leaves 25 s,
     * so this returns null.
     */
    override fun preparedToken(): String? = prepared?.takeIf {
        it.token.isNotEmpty() && it.expiresAt - clock.monotonicMillis() > 30_000L
    }?.token

    suspend fun requestToken(): String {
        startOnce()
        preparedToken()?.let { return it }
        // Polls every 25 ms, rethrows a recorded failure at once, and throws UNAVAILABLE after 12
        // s without a token.
        return withTimeoutOrNull(WAIT_MS) {
            var value = preparedToken()
            while (value == null) {
                failure?.let { throw it }
                delay(25)
                value = preparedToken()
            }
            value
        } ?: throw DeviceAuthError(DeviceFailureKind.UNAVAILABLE)
    }

    private fun startOnce() {
        // compareAndSet lets only one caller launch the loop, even under concurrent calls.
        if (!started.compareAndSet(false, true)) return
        scope.launch {
            prepareSafely()
            var requested = withTimeoutOrNull(30_000L) {
                commands.receive()
                true
            } == true
            while (true) {
                val current = prepared
                // Refresh when asked to, or when the token is missing or close to expiry.
                if (requested || current == null || current.expiresAt - clock.monotonicMillis() <= 120_000L) {
                    prepareSafely()
                }
                requested = withTimeoutOrNull(30_000L) {
                    commands.receive()
                    true
                } == true
            }
        }
    }

    /**
     * Cancellation is rethrown so the loop stops with its scope; other errors clear the token and
     * record a failure that waiting callers throw.
     */
    private suspend fun prepareSafely() {
        try {
            prepare()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            prepared = null
            failure = cause as? DeviceAuthError ?: DeviceAuthError(DeviceFailureKind.UNAVAILABLE, cause)
        }
    }

    private suspend fun prepare() = mutex.withLock {
        // Clearing the old failure keeps new waiters from failing on a stale error.
        failure = null
        val stored = try { credentials.readRefreshToken() } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            throw DeviceAuthError(DeviceFailureKind.AUTHENTICATION)
        }
        val tokens = if (stored == null) {
            api.register()
        } else {
            try {
                api.refresh(stored)
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: DeviceAuthError) {
                // Only an AUTHENTICATION rejection discards the stored token and registers anew;
                // other errors propagate.
                if (cause.kind != DeviceFailureKind.AUTHENTICATION) throw cause
                storage { credentials.deleteRefreshToken() }
                api.register()
            }
        }
        if (tokens.accessToken.isEmpty() || tokens.refreshToken.isEmpty()) {
            throw DeviceAuthError(DeviceFailureKind.AUTHENTICATION)
        }
        // The new refresh token is stored before the access token is published.
        storage { credentials.replaceRefreshToken(tokens.refreshToken) }
        val now = clock.monotonicMillis()
        // expiresIn is in seconds; 3600 at now 5_000 gives expiresAt 3_605_000, clamped to
        // Long.MAX_VALUE when the sum would overflow.
        val lifetime = tokens.expiresIn * 1_000L
        prepared = Prepared(tokens.accessToken, if (lifetime <= Long.MAX_VALUE - now) now + lifetime else Long.MAX_VALUE)
    }

    private fun storage(block: () -> Unit) {
        try { block() } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            throw DeviceAuthError(DeviceFailureKind.AUTHENTICATION)
        }
    }

    private class Prepared(val token: String, val expiresAt: Long)
    companion object { const val WAIT_MS = 12_000L }
}
