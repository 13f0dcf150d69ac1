/*
 * Encrypts and decrypts PCM chunks with AES-GCM under an Android Keystore key looked up by a fixed
 * alias. Each chunk is bound to its sequence number as associated data, so decrypt must receive
 * both the IV that encrypt returned and the same sequence.
 */
package com.pelvavex.xiangdu.audio

import com.pelvavex.xiangdu.security.androidKeyStoreKey
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class TemporaryAudioCipher : PcmCipher {
    override fun encrypt(
        sequence: Long,
        plaintext: ByteArray,
    ): Pair<ByteArray, ByteArray> {
        return Cipher.getInstance(TRANSFORMATION).run {
            init(Cipher.ENCRYPT_MODE, key())
            // The sequence number is authenticated as associated data.
            updateAAD(sequence.bytes())
            // The IV is generated during init, so it is read afterwards and must be kept alongside
            // the ciphertext.
            Pair(iv, doFinal(plaintext))
        }
    }

    override fun decrypt(
        sequence: Long,
        iv: ByteArray,
        ciphertext: ByteArray,
    ): ByteArray {
        return Cipher.getInstance(TRANSFORMATION).run {
            // The tag length is 128 bits; a mismatched IV or sequence, or altered data, makes
            // doFinal throw.
            init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
            updateAAD(sequence.bytes())
            doFinal(ciphertext)
        }
    }

    private fun Long.bytes(): ByteArray {
        return ByteBuffer.allocate(Long.SIZE_BYTES).putLong(this).array()
    }

    private fun key(): SecretKey = androidKeyStoreKey(KEY_ALIAS)

    private companion object {
        const val KEY_ALIAS = "xiangdu.temporary-audio.v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
