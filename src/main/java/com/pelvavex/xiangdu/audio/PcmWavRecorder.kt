/*
 * Captures 16 kHz mono 16-bit microphone audio on a background writer thread, in one of two modes
 * chosen by start. In file mode each chunk is encrypted with the shared cipher and appended as an
 * indexed record after FILE_MAGIC in a cache file, and stop hands that file to a
 * ProtectedWavRecording. In continuous mode chunks only go to the callback, and stopCapture ends
 * the capture. The synchronized control methods and the writer thread share state through the
 * atomics: recording gates the read loop, peak and pcmBytesWritten accumulate, and writerFailure
 * carries the writer's first error back to the stop call.
 */
package com.pelvavex.xiangdu.audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import kotlin.math.min

class PcmWavRecorder(context: Context) {
    /**
     * Everything under this directory is deleted whenever a recorder is constructed, and both the
     * file recordings and the backlogs are created here.
     */
    private val directory = File(context.cacheDir, "protected-audio").apply {
        mkdirs()
        listFiles()?.forEach { it.deleteRecursively() }
    }
    private val cipher = TemporaryAudioCipher()
    /**
     * Only start sets this to true, and the writer loops run only while it stays true; stop,
     * cancel, the byte cap or a writer error clear it.
     */
    private val recording = AtomicBoolean(false)
    private val peak = AtomicInteger(0)
    private val pcmBytesWritten = AtomicLong(0)
    /**
     * Holds only the first writer error, because the writers store with compareAndSet from null;
     * start and cancel reset it.
     */
    private val writerFailure = AtomicReference<Throwable?>(null)
    private var audioRecord: AudioRecord? = null
    private var writerThread: Thread? = null
    private var outputFile: File? = null

    @SuppressLint("MissingPermission")
    @Synchronized
    fun start(
        onPcmChunk: (ByteArray) -> Unit = {},
        continuous: Boolean = false,
        onFailure: (Throwable) -> Unit = {},
    ): Result<Unit> = if (writerThread?.isAlive == true) {
        // cancel and stop keep writerThread while it is still alive after its join times out, so
        // a new start is refused until that thread ends. A refused start leaves the running
        // recording or the stopping writer alone.
        Result.failure(IllegalStateException("Recorder writer is still stopping"))
    } else if (recording.get()) {
        Result.failure(IllegalStateException("Recorder is already active"))
    } else runCatching {
        // A value of zero or less means the configuration is unsupported, and the check below
        // turns that into a failed Result.
        val minimum = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            CHANNEL_CONFIG,
            AUDIO_FORMAT,
        )
        check(minimum > 0) { "PCM16 recording is not supported" }
        // The buffer holds at least two chunks: 1600 samples × 2 bytes × 2 = 6400 bytes, or the
        // platform minimum if that is larger.
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            SAMPLE_RATE,
            CHANNEL_CONFIG,
            AUDIO_FORMAT,
            maxOf(minimum, PCM_CHUNK_SAMPLES * BYTES_PER_SAMPLE * 2),
        )
        // Stored before the state check, so the cancel run by onFailure can release a recorder
        // that failed to initialize.
        audioRecord = recorder
        check(recorder.state == AudioRecord.STATE_INITIALIZED) {
            "AudioRecord initialization failed"
        }
        val file = if (continuous) {
            null
        } else {
            File(directory, "retry-${UUID.randomUUID()}.xaudio")
        }
        outputFile = file
        // The file is created holding only the magic, and writePcm reopens it in append mode so
        // that records follow it.
        if (file != null) {
            DataOutputStream(BufferedOutputStream(FileOutputStream(file))).use { stream ->
                stream.write(ProtectedWavRecording.FILE_MAGIC)
            }
        }
        peak.set(0)
        pcmBytesWritten.set(0)
        writerFailure.set(null)
        // The flag must be true before the thread starts, or the writer loop would exit at once.
        recording.set(true)
        recorder.startRecording()
        check(recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            "AudioRecord did not start"
        }
        writerThread = thread(
            name = "xiangdu-pcm-writer",
            isDaemon = true,
        ) {
            if (continuous) captureContinuous(recorder, onPcmChunk, onFailure)
            else writePcm(recorder, requireNotNull(file), onPcmChunk)
        }
    }.onFailure { cancel() }

    /**
     * Each backlog gets a fresh random name in the protected directory and shares this recorder's
     * cipher.
     */
    internal fun newBacklog(): EncryptedPcmBacklog =
        EncryptedPcmBacklog(File(directory, "live-${UUID.randomUUID()}"), cipher)

    /**
     * Ends a continuous capture: stopping the recorder lets a blocking read return, and the writer
     * then has 2 s to leave its loop. If the writer is still alive, writerThread is kept, so start
     * keeps refusing and this call fails. A stored writer error becomes this call's failure.
     */
    @Synchronized
    fun stopCapture(): Result<Unit> = runCatching {
        val recorder = audioRecord ?: error("No active recording")
        recording.set(false)
        runCatching { recorder.stop() }
        writerThread?.join(2000)
        recorder.release()
        audioRecord = null
        check(writerThread?.isAlive != true) { "Recorder writer did not stop" }
        writerThread = null
        writerFailure.get()?.let { throw it }
    }

    /**
     * Returns the largest absolute sample seen since the previous call and resets it to 0; a chunk
     * with samples -3000 and 1200 reports 3000.
     */
    fun maxAmplitude(): Int = peak.getAndSet(0)

    /**
     * Follows the same order as stopCapture, but it drops the recorder and the output file before
     * any check. On failure the file is deleted; on success the returned recording owns the file.
     */
    @Synchronized
    fun stop(): Result<ProtectedWavRecording> {
        val recorder = audioRecord ?: return Result.failure(IllegalStateException("No active recording"))
        val file = outputFile ?: return Result.failure(IllegalStateException("Missing output file"))
        recording.set(false)
        runCatching { recorder.stop() }
        writerThread?.join(2000)
        if (writerThread?.isAlive != true) writerThread = null
        recorder.release()
        audioRecord = null
        outputFile = null
        return runCatching {
            check(writerThread == null) { "Recorder writer did not stop" }
            writerFailure.get()?.let { throw it }
            require(pcmBytesWritten.get() > 0) { "Recording is empty" }
            ProtectedWavRecording(
                file = file,
                pcmBytes = pcmBytesWritten.get(),
                cipher = cipher,
            )
        }.onFailure {
            file.delete()
        }
    }

    /**
     * Works from any state and reports nothing, which is why start can call it after a partial
     * setup; the writer gets only 1 s to finish here.
     */
    @Synchronized
    fun cancel() {
        recording.set(false)
        val recorder = audioRecord
        audioRecord = null
        runCatching { recorder?.stop() }
        writerThread?.join(1_000)
        if (writerThread?.isAlive != true) writerThread = null
        recorder?.release()
        outputFile?.delete()
        outputFile = null
        peak.set(0)
        pcmBytesWritten.set(0)
        writerFailure.set(null)
    }

    /**
     * Converts each read to bytes and passes it to onPcmChunk without writing a file or applying
     * the byte cap. An exception from onPcmChunk ends the capture as a read error does, and
     * onFailure then runs on the writer thread.
     */
    private fun captureContinuous(
        recorder: AudioRecord,
        onPcmChunk: (ByteArray) -> Unit,
        onFailure: (Throwable) -> Unit,
    ) {
        val samples = ShortArray(PCM_CHUNK_SAMPLES)
        runCatching {
            while (recording.get()) {
                val read = recorder.read(samples, 0, samples.size, AudioRecord.READ_BLOCKING)
                // A read of 0 loops again; a negative read ends the loop after stop has cleared
                // the flag and counts as a failure otherwise.
                if (read > 0) {
                    val pcm = ByteArray(read * BYTES_PER_SAMPLE)
                    var chunkMax = 0
                    repeat(read) { index ->
                        val value = samples[index].toInt()
                        chunkMax = maxOf(chunkMax, kotlin.math.abs(value))
                        // The bytes are little-endian, low byte first: sample -2 (0xFFFE) becomes
                        // 0xFE, 0xFF.
                        pcm[index * 2] = (value and 0xff).toByte()
                        pcm[index * 2 + 1] = ((value ushr 8) and 0xff).toByte()
                    }
                    peak.accumulateAndGet(chunkMax) { old, new -> maxOf(old, new) }
                    onPcmChunk(pcm)
                    pcmBytesWritten.addAndGet(pcm.size.toLong())
                } else if (!recording.get()) {
                    break
                } else if (read != 0) {
                    error("AUDIO_READ_FAILED")
                }
            }
        }.onFailure { error ->
            writerFailure.compareAndSet(null, error)
            recording.set(false)
            onFailure(error)
        }
    }

    /**
     * Encrypts each chunk under its running index and appends the index, the IV length, the IV,
     * the ciphertext length and the ciphertext, the layout that writeWavTo reads back. Errors from
     * onPcmChunk are swallowed, so a listener cannot end the recording.
     */
    private fun writePcm(
        recorder: AudioRecord,
        file: File,
        onPcmChunk: (ByteArray) -> Unit,
    ) {
        val samples = ShortArray(PCM_CHUNK_SAMPLES)
        runCatching {
            DataOutputStream(BufferedOutputStream(FileOutputStream(file, true))).use { output ->
                var index = 0L
                while (recording.get()) {
                    val read = recorder.read(samples, 0, samples.size, AudioRecord.READ_BLOCKING)
                    // A failed read ends the recording, unless stop already ended it.
                    if (read < 0 && recording.get()) error("AUDIO_READ_FAILED")
                    if (read <= 0) continue
                    val pcm = ByteArray(read * BYTES_PER_SAMPLE)
                    var chunkMax = 0
                    repeat(read) { i ->
                        val sample = samples[i].toInt()
                        chunkMax = maxOf(chunkMax, kotlin.math.abs(sample))
                        pcm[i * 2] = (sample and 0xff).toByte()
                        pcm[i * 2 + 1] = ((sample ushr 8) and 0xff).toByte()
                    }
                    peak.accumulateAndGet(chunkMax) { old, new -> maxOf(old, new) }
                    // Trims the chunk to the bytes left under MAX_PCM_BYTES, rounded down to whole
                    // samples: with 1999 bytes left, a 3200-byte chunk is cut to 1998.
                    val limit = min(
                        pcm.size.toLong(),
                        (MAX_PCM_BYTES - pcmBytesWritten.get()).coerceAtLeast(0L),
                    ).toInt() / BYTES_PER_SAMPLE * BYTES_PER_SAMPLE
                    if (limit > 0) {
                        val chunk = pcm.copyOf(limit)
                        val (iv, encrypted) = cipher.encrypt(index, chunk)
                        output.writeLong(index)
                        output.writeInt(iv.size)
                        output.write(iv)
                        output.writeInt(encrypted.size)
                        output.write(encrypted)
                        // The flush pushes each complete record to the file before the next read
                        // blocks.
                        output.flush()
                        runCatching { onPcmChunk(chunk) }
                        pcmBytesWritten.addAndGet(limit.toLong())
                        index++
                    }
                    // Reaching the cap ends capture from inside the writer; stop must still be
                    // called to collect the file.
                    if (pcmBytesWritten.get() >= MAX_PCM_BYTES) {
                        recording.set(false)
                    }
                }
            }
        }.onFailure { error ->
            writerFailure.compareAndSet(null, error)
            recording.set(false)
        }
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        const val CHANNELS = 1
        const val BITS_PER_SAMPLE = 16
        private const val BYTES_PER_SAMPLE = 2
        /**
         * 16000 samples/s × 2 bytes × 300 = 9,600,000 bytes, which is five minutes of audio.
         */
        const val MAX_PCM_BYTES = SAMPLE_RATE * BYTES_PER_SAMPLE * 300L
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        /**
         * 1600 samples per read, which is 0.1 s or 3200 bytes.
         */
        private const val PCM_CHUNK_SAMPLES = SAMPLE_RATE / 10
    }
}
