package com.pelvavex.xiangdu.security

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypts stored text with an AES-GCM key kept in the AndroidKeyStore, as TemporaryAudioCipher
 * does for audio. The result is Base64 of the IV followed by the ciphertext and its tag, so a
 * tampered or foreign text makes decrypt throw instead of returning data.
 */
class SecureTextCodec {
    fun encrypt(plaintext: String): String =
        Cipher.getInstance(TRANSFORMATION).run {
            init(Cipher.ENCRYPT_MODE, key())
            Base64.encodeToString(iv + doFinal(plaintext.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        }

    fun decrypt(encoded: String): String {
        val bytes = Base64.decode(encoded, Base64.NO_WRAP)
        require(bytes.size > IV_BYTES) { "Not an encrypted text" }
        return Cipher.getInstance(TRANSFORMATION).run {
            init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES))
            String(doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
        }
    }

    private fun key(): SecretKey = androidKeyStoreKey(KEY_ALIAS)

    private companion object {
        const val KEY_ALIAS = "xiangdu.secure-text.v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}

/**
 * Reuses the AES-GCM key under alias in the AndroidKeyStore if one exists. Otherwise it creates
 * one, so the first call also provisions the key.
 */
internal fun androidKeyStoreKey(alias: String): SecretKey {
    val store =
        KeyStore.getInstance("AndroidKeyStore").apply {
            load(null)
        }
    (store.getKey(alias, null) as? SecretKey)?.let { return it }

    return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").run {
        init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        generateKey()
    }
}
