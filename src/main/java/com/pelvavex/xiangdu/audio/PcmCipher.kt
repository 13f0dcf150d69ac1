package com.pelvavex.xiangdu.audio

/**
 * Encrypts chunks tied to a sequence number; encrypt returns the IV, then the ciphertext.
 */
interface PcmCipher {
    fun encrypt(sequence: Long, plaintext: ByteArray): Pair<ByteArray, ByteArray>
    fun decrypt(sequence: Long, iv: ByteArray, ciphertext: ByteArray): ByteArray
}
