/*
 * Records through PcmWavRecorder from a scripted ShadowAudioRecord source, then checks what the
 * caller gets and what is stored on disk. Every read is filled from the fixed sequence in sample,
 * so the WAV's PCM can be compared value by value with that sequence and with the chunks streamed
 * to onPcmChunk. The stored file in the cache's protected-audio folder must begin with FILE_MAGIC
 * and must not hold the PCM in plain form.
 */
package com.pelvavex.xiangdu.audio

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import stubs.keystore.MemoryAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PcmWavRecorderTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Index of the next sample handed out. It keeps counting across reads, and JUnit builds a new
     * instance for each test, so it starts at 0 each time.
     */
    private var next = 0

    /**
     * Gives deterministic values in -10000..9999: index 0 gives -10000, index 1 gives -9963, and
     * index 541 wraps to 17 - 10000 = -9983.
     */
    private fun sample(index: Int): Short = ((index * 37) % 20_000 - 10_000).toShort()

    @Before
    fun microphone() {
        MemoryAndroidKeyStore.install()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // The 20 ms pause keeps the 300 ms recording to a handful of reads. Each read is
                // filled completely and reported as full.
                Thread.sleep(20)
                repeat(sizeInShorts) { audioData[offsetInShorts + it] = sample(next++) }
                return sizeInShorts
            }
        })
    }

    @After
    fun release() = ShadowAudioRecord.clearSource()

    @Test
    fun recordingComesBackAsWavAndIsEncryptedOnDisk() {
        val recorder = PcmWavRecorder(context)
        val chunks = mutableListOf<ByteArray>()
        // The list is guarded because the callback may run on the recording thread.
        assertTrue(recorder.start(onPcmChunk = { synchronized(chunks) { chunks += it } }).isSuccess)
        // A second start is refused and leaves the running recording alone.
        assertTrue(recorder.start().isFailure)
        Thread.sleep(300)
        // single() also requires exactly one file in that folder while the recording is running.
        val stored = File(context.cacheDir, "protected-audio").listFiles()!!.single()
        val recording = recorder.stop().getOrThrow()

        val wav = ByteArrayOutputStream().also(recording::writeWavTo).toByteArray()
        val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(wav, 0, 4, Charsets.US_ASCII))
        assertEquals("WAVEfmt ", String(wav, 8, 8, Charsets.US_ASCII))
        // Offsets follow the 44-byte WAV header: format 1 (PCM) at 20, one channel at 22, the rate
        // at 24, 16 bits at 34, the data size at 40, and the RIFF size (36 + data) at 4.
        assertEquals(1, header.getShort(20).toInt())
        assertEquals(1, header.getShort(22).toInt())
        assertEquals(16_000, header.getInt(24))
        assertEquals(16, header.getShort(34).toInt())
        assertEquals("data", String(wav, 36, 4, Charsets.US_ASCII))
        val dataBytes = header.getInt(40)
        assertTrue(dataBytes > 0)
        assertEquals(wav.size - 44, dataBytes)
        assertEquals(36 + dataBytes, header.getInt(4))

        val pcm = ByteBuffer.wrap(wav, 44, dataBytes).order(ByteOrder.LITTLE_ENDIAN)
        // The samples must start at index 0 and run in order, so none were dropped or reordered at
        // the start.
        for (index in 0 until dataBytes / 2) assertEquals(sample(index), pcm.getShort())
        val delivered = ByteArrayOutputStream().apply { chunks.forEach(::write) }.toByteArray()
        assertArrayEquals(wav.copyOfRange(44, wav.size), delivered)

        val onDisk = stored.readBytes()
        assertArrayEquals(ProtectedWavRecording.FILE_MAGIC, onDisk.copyOf(5))
        val plainStart = wav.copyOfRange(44, 44 + 64)
        // Every 64-byte window of the stored file is compared with the first 64 PCM bytes, and
        // none may match.
        assertFalse(onDisk.toList().windowed(plainStart.size).any { it.toByteArray().contentEquals(plainStart) })
        assertTrue(recording.delete())
    }
}
