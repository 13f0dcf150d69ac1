/*
 * Turns the encrypted chunk file written by PcmWavRecorder into a WAV stream. writeWavTo first
 * emits a 44-byte header sized from pcmBytes, then decrypts each record in order and writes the
 * plain PCM after it. The header length comes from the constructor's byte count, not from the file
 * contents.
 */
package com.pelvavex.xiangdu.audio

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class ProtectedWavRecording internal constructor(
    private val file: File,
    private val pcmBytes: Long,
    private val cipher: TemporaryAudioCipher,
) {
    fun writeWavTo(output: OutputStream) {
        require(pcmBytes in 1..PcmWavRecorder.MAX_PCM_BYTES) { "Recording duration is invalid" }
        output.write(wavHeader(pcmBytes))
        DataInputStream(BufferedInputStream(FileInputStream(file))).use { input ->
            val magic = ByteArray(FILE_MAGIC.size)
            input.readFully(magic)
            require(magic.contentEquals(FILE_MAGIC)) { "Invalid protected audio file" }
            var expectedIndex = 0L
            // End of file is accepted only at a record boundary; an EOF inside a record propagates
            // from readInt or readFully.
            while (true) {
                val chunkIndex = try {
                    input.readLong()
                } catch (e: EOFException) {
                    break
                }
                // Records must carry indices 0, 1, 2 and so on with no gaps, and the same index
                // goes to decrypt, so reordered or dropped records are rejected.
                require(chunkIndex == expectedIndex) { "Protected audio chunk order is invalid" }
                val ivSize = input.readInt()
                require(ivSize in 12..32) { "Protected audio IV is invalid" }
                val iv = ByteArray(ivSize)
                input.readFully(iv)
                val encryptedSize = input.readInt()
                require(encryptedSize in 17..MAX_ENCRYPTED_CHUNK_BYTES) {
                    "Protected audio chunk is invalid"
                }
                val encrypted = ByteArray(encryptedSize)
                input.readFully(encrypted)
                output.write(cipher.decrypt(expectedIndex, iv, encrypted))
                expectedIndex++
            }
            // A file that holds just the magic fails here, after the header has already been
            // written to output.
            require(expectedIndex > 0) { "Protected audio file is empty" }
        }
    }

    fun delete(): Boolean = file.delete()

    private fun wavHeader(dataBytes: Long): ByteArray {
        val byteRate = PcmWavRecorder.SAMPLE_RATE *
            PcmWavRecorder.CHANNELS *
            PcmWavRecorder.BITS_PER_SAMPLE / 8
        val blockAlign = PcmWavRecorder.CHANNELS * PcmWavRecorder.BITS_PER_SAMPLE / 8
        return ByteBuffer.allocate(WAV_HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN).run {
            put("RIFF".toByteArray(Charsets.US_ASCII))
            // The RIFF size counts the 36 remaining header bytes plus the data, which gives
            // 9,600,036 for a full five-minute recording.
            putInt((36L + dataBytes).toInt())
            put("WAVEfmt ".toByteArray(Charsets.US_ASCII))
            putInt(16)
            // Format tag 1 is uncompressed PCM; the byte rate is 16000 × 1 × 16 / 8 = 32000, and
            // the block align is 2.
            putShort(1)
            putShort(PcmWavRecorder.CHANNELS.toShort())
            putInt(PcmWavRecorder.SAMPLE_RATE)
            putInt(byteRate)
            putShort(blockAlign.toShort())
            putShort(PcmWavRecorder.BITS_PER_SAMPLE.toShort())
            put("data".toByteArray(Charsets.US_ASCII))
            putInt(dataBytes.toInt())
            array()
        }
    }

    companion object {
        val FILE_MAGIC = "XDTA1".toByteArray(Charsets.US_ASCII)
        internal const val MAX_ENCRYPTED_CHUNK_BYTES = 64 * 1024
        const val WAV_HEADER_BYTES = 44
    }
}
