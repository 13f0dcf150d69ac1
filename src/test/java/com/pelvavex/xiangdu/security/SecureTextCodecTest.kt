/*
 * Checks SecureTextCodec on the in-memory keystore. Two encryptions of one text differ, and a new
 * codec instance still decrypts. A flipped last byte, plain Base64 of the text, or text that isn't
 * Base64 each make decrypt throw.
 */
package com.pelvavex.xiangdu.security

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.keystore.MemoryAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SecureTextCodecTest {
    @Before
    fun keys() = MemoryAndroidKeyStore.install()

    @Test
    fun tamperedOrForeignTextIsRefused() {
        val codec = SecureTextCodec()
        val encrypted = codec.encrypt("刷新令牌")
        assertNotEquals(encrypted, codec.encrypt("刷新令牌"))
        assertEquals("刷新令牌", SecureTextCodec().decrypt(encrypted))

        val bytes = Base64.decode(encrypted, Base64.NO_WRAP)
        // Flips the lowest bit of the last decoded byte, then re-encodes it.
        bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() xor 1).toByte()
        assertThrows(Exception::class.java) { codec.decrypt(Base64.encodeToString(bytes, Base64.NO_WRAP)) }
        assertThrows(Exception::class.java) { codec.decrypt(Base64.encodeToString("刷新令牌".toByteArray(), Base64.NO_WRAP)) }
        assertThrows(Exception::class.java) { codec.decrypt("刷新令牌") }
    }
}
