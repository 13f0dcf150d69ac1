/*
 * Checks DeviceTokenLifecycle with an in-memory auth API, an in-memory credential store and a
 * clock read from the coroutine test scheduler, so expiry comes from advancing virtual time. It
 * shows that a refresh runs only as a token nears expiry, and that a refused refresh leads to a
 * new registration. Any other refresh failure reaches the caller and leaves the stored token
 * alone.
 */
package com.pelvavex.xiangdu.network

import com.pelvavex.xiangdu.account.TokenClock
import java.time.Instant
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class DeviceTokenLifecycleTest {
    /**
     * Issued tokens are numbered by the total call count, so access-2 comes from the second
     * recorded call. When refusal is set, refresh throws before recording anything.
     */
    private class Api(private val expiresIn: Long) : DeviceAuthApi {
        val calls = mutableListOf<String>()
        var refusal: DeviceAuthError? = null

        override suspend fun register(): DeviceTokens = issue("register")

        override suspend fun refresh(refreshToken: String): DeviceTokens {
            refusal?.let { throw it }
            return issue("refresh:$refreshToken")
        }

        private fun issue(call: String): DeviceTokens {
            calls += call
            return DeviceTokens("access-${calls.size}", "refresh-${calls.size}", expiresIn)
        }
    }

    /**
     * Keeps the refresh token in a field, or null when none is stored.
     */
    private class Store(var token: String? = null) : DeviceCredentials {
        override fun readRefreshToken() = token
        override fun replaceRefreshToken(token: String) { this.token = token }
        override fun deleteRefreshToken() { token = null }
    }

    /**
     * backgroundScope cancels the lifecycle's scheduled work when the test ends. The monotonic
     * clock is the scheduler's virtual time, and UTC stays at the epoch.
     */
    private fun TestScope.lifecycle(api: Api, store: Store) = DeviceTokenLifecycle(
        api,
        store,
        backgroundScope,
        object : TokenClock {
            override fun utcNow(): Instant = Instant.EPOCH
            override fun monotonicMillis() = testScheduler.currentTime
        },
    )

    @Test
    fun tokenIsRefreshedOnlyOnceItNearsExpiry() = runTest {
        val api = Api(expiresIn = 150)
        val store = Store()
        val tokens = lifecycle(api, store)
        assertEquals("access-1", tokens.requestToken())
        assertEquals("refresh-1", store.token)
        // With a lifetime of 150, no refresh has run after 29 000 ms of virtual time, but one has
        // after 31 000 ms.
        advanceTimeBy(29_000)
        assertEquals(listOf("register"), api.calls)

        advanceTimeBy(2_000)
        // runCurrent runs work due at the current virtual time, so the scheduled refresh finishes
        // before the assertions.
        runCurrent()
        assertEquals(listOf("register", "refresh:refresh-1"), api.calls)
        // The refreshed access token is handed out without a further API call.
        assertEquals("access-2", tokens.requestToken())
        assertEquals("refresh-2", store.token)

        // With a lifetime of 3 600, the same 31 000 ms brings no refresh.
        val lasting = Api(expiresIn = 3_600)
        val other = lifecycle(lasting, Store())
        other.requestToken()
        advanceTimeBy(31_000)
        assertEquals(listOf("register"), lasting.calls)
    }

    @Test
    fun refusedRefreshRegistersAgainWhileOtherFailuresKeepTheStoredToken() = runTest {
        // The stored token's refresh is refused with AUTHENTICATION. The lifecycle registers
        // afresh, and the throwing refresh call is never recorded.
        val api = Api(expiresIn = 3_600).apply { refusal = DeviceAuthError(DeviceFailureKind.AUTHENTICATION) }
        val store = Store("stored")
        assertEquals("access-1", lifecycle(api, store).requestToken())
        assertEquals(listOf("register"), api.calls)
        assertEquals("refresh-1", store.token)

        val limited = Api(expiresIn = 3_600).apply { refusal = DeviceAuthError(DeviceFailureKind.RATE_LIMITED) }
        val kept = Store("stored")
        // A RATE_LIMITED refusal reaches requestToken's caller. The cast fails the test if any
        // other exception comes out, and no registration follows.
        val failure = runCatching { lifecycle(limited, kept).requestToken() }.exceptionOrNull() as DeviceAuthError
        assertEquals(DeviceFailureKind.RATE_LIMITED, failure.kind)
        assertEquals("stored", kept.token)
        assertEquals(emptyList<String>(), limited.calls)
    }
}
