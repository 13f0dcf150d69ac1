/*
 * Keeps audio as an on-disk FIFO of encrypted, even-length byte chunks that a consumer drains
 * piece by piece. append encrypts each chunk with its sequence number and appends one record to
 * the current file, moving to a new file after 320,000 plaintext bytes. peek decrypts only the
 * head packet and returns up to limit of its unconsumed bytes; submitted then advances that packet
 * and drops it once fully consumed. After each append and submit, files that no queued packet
 * refers to are deleted, except the current file. close wipes the directory, and every later call
 * to append, peek or submitted fails.
 */
package com.pelvavex.xiangdu.audio

import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.ArrayDeque

class EncryptedPcmBacklog(
    private val directory: File,
    private val cipher: PcmCipher,
    private val maxPendingBytes: Long = 1_920_000L,
) {
    @Volatile
    var capturedBytes: Long = 0
        private set
    @Volatile
    var submittedBytes: Long = 0
        private set

    /**
     * offset is where the record starts in file; consumed counts bytes of this packet already
     * submitted.
     */
    private data class Packet(
        val sequence: Long,
        val file: File,
        val offset: Long,
        val bytes: Int,
        var consumed: Int = 0,
    )

    private val packets = ArrayDeque<Packet>()
    private var sequence = 0L
    /**
     * Plaintext bytes queued but not yet submitted, kept at or below maxPendingBytes.
     */
    private var pending = 0L
    private var closed = false
    private var activeFileIndex = 0L
    /**
     * Counts plaintext bytes, so the file on disk grows larger than this because of record
     * headers.
     */
    private var activeFileBytes = 0

    @Synchronized
    fun append(pcm: ByteArray) {
        check(!closed) { "ASR_BACKLOG_CLOSED" }
        require(pcm.isNotEmpty() && pcm.size % 2 == 0 && pcm.size <= 32_000)
        // For example, pending 1,900,000 plus 32,000 exceeds the default 1,920,000, so it throws
        // before anything is written.
        if (pending + pcm.size > maxPendingBytes) throw PcmBacklogFullException()
        directory.mkdirs()
        // With 32,000-byte chunks, ten fill a file exactly and the eleventh goes to the next
        // index.
        if (activeFileBytes + pcm.size > 320_000) {
            activeFileIndex++
            activeFileBytes = 0
        }
        val file = File(directory, "pcm-$activeFileIndex.xaudio")
        // The length before writing is where this record begins, and peek seeks back to it.
        val offset = file.length()
        val envelope = cipher.encrypt(sequence, pcm)
        // Record layout: sequence, iv length, iv, ciphertext length, ciphertext.
        DataOutputStream(FileOutputStream(file, true)).use { output ->
            output.writeLong(sequence)
            output.writeInt(envelope.first.size)
            output.write(envelope.first)
            output.writeInt(envelope.second.size)
            output.write(envelope.second)
            output.flush()
        }
        // The packet is queued only after its record is written, so a failed write leaves the
        // queue unchanged.
        packets.addLast(Packet(sequence++, file, offset, pcm.size))
        activeFileBytes += pcm.size
        pending += pcm.size
        capturedBytes += pcm.size
        discardConsumedFiles()
    }

    @Synchronized
    fun peek(limit: Int): ByteArray? {
        check(!closed) { "ASR_BACKLOG_CLOSED" }
        // An empty queue returns null before limit is checked.
        val packet = packets.firstOrNull() ?: return null
        require(limit > 0 && limit % 2 == 0)
        // The whole record is decrypted on every call, even when part of it is already consumed.
        val plaintext = RandomAccessFile(packet.file, "r").use { input ->
            input.seek(packet.offset)
            val stored = input.readLong()
            check(stored == packet.sequence) { "ASR_BACKLOG_ORDER" }
            val ivLength = input.readInt()
            require(ivLength in 12..32)
            val iv = ByteArray(ivLength)
            input.readFully(iv)
            val ciphertextLength = input.readInt()
            require(ciphertextLength in 17..65_536)
            val ciphertext = ByteArray(ciphertextLength)
            input.readFully(ciphertext)
            cipher.decrypt(packet.sequence, iv, ciphertext)
        }
        check(plaintext.size == packet.bytes) { "ASR_BACKLOG_CORRUPT" }
        val start = packet.consumed
        val end = minOf(packet.bytes, start + limit)
        // For example, bytes 32,000, consumed 30,000 and limit 4,000 return the last 2,000 bytes.
        return plaintext.copyOfRange(start, end)
    }

    @Synchronized
    fun submitted(bytes: Int) {
        check(!closed) { "ASR_BACKLOG_CLOSED" }
        val packet = packets.firstOrNull() ?: throw IllegalStateException("ASR_BACKLOG_ORDER")
        // Keeps each call within the head packet, so one submission never spans two packets.
        require(bytes > 0 && bytes % 2 == 0 && bytes <= packet.bytes - packet.consumed)
        packet.consumed += bytes
        pending -= bytes
        submittedBytes += bytes
        if (packet.consumed == packet.bytes) packets.removeFirst()
        discardConsumedFiles()
    }

    @Synchronized
    fun isEmpty(): Boolean = pending == 0L

    @Synchronized
    fun pendingBytes(): Long = pending

    private fun discardConsumedFiles() {
        // The current file stays even with no queued packet, because append keeps writing to it.
        val active = packets.map { it.file.name }.toSet() + "pcm-$activeFileIndex.xaudio"
        directory.listFiles()
            ?.filter { it.name !in active }
            ?.forEach {
                // A failed delete is ignored only if the file is already gone.
                if (!it.delete() && it.exists()) throw IllegalStateException("ASR_BACKLOG_CLEANUP_FAILED")
            }
    }

    @Synchronized
    fun close() {
        closed = true
        packets.clear()
        pending = 0
        directory.deleteRecursively()
    }
}
