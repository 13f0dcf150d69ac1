/*
 * Runs DictationSessionCoordinator end to end against GatewayStandIn, with a Robolectric
 * microphone source, an in-memory Room database and consent granted. It covers vocabulary and
 * snippet processing with delivery and history, segmented streaming with the long-text path, a raw
 * fallback when processing fails, an ASR error keeping the confirmed text for recovery, assistant
 * mode falling back to file transcription, and cancel delivering nothing. Each test sets what
 * GatewayStandIn hears, starts the coordinator with a sink that records deliveries, and polls the
 * state while idling the main looper.
 */
package com.pelvavex.xiangdu.session

import android.app.Application
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.pelvavex.xiangdu.audio.PcmWavRecorder
import com.pelvavex.xiangdu.data.LocalContentRepository
import com.pelvavex.xiangdu.data.XiangduDatabase
import com.pelvavex.xiangdu.network.MobileGatewayClient
import com.pelvavex.xiangdu.onboarding.OnboardingStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import stubs.gateway.GatewayStandIn
import stubs.keystore.MemoryAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DictationSessionCoordinatorTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val gateway = GatewayStandIn()
    private val delivered = mutableListOf<String>()
    private lateinit var content: LocalContentRepository
    private lateinit var coordinator: DictationSessionCoordinator

    @Before
    fun start() {
        MemoryAndroidKeyStore.install()
        System.setProperty("xiangdu.gateway.url", gateway.start())
        // A microphone that speaks in real time, four times as fast.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Each read sleeps 25 ms and fills a sawtooth from -100 to 99 that repeats every 200
            // samples. It returns the full requested size, so reads are never short.
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(25)
                repeat(sizeInShorts) { audioData[offsetInShorts + it] = (it % 200 - 100).toShort() }
                return sizeInShorts
            }
        })
        // A new in-memory database for each test keeps history and recovery from carrying over.
        content = LocalContentRepository(context, Room.inMemoryDatabaseBuilder(context, XiangduDatabase::class.java).build())
        // Consent is granted before the coordinator is built.
        OnboardingStore(context).setConsentGranted(true)
        coordinator = DictationSessionCoordinator(MobileGatewayClient(context), PcmWavRecorder(context), content, OnboardingStore(context), context)
        runBlocking {
            // 向度 becomes 响牍 through vocabulary. The snippet has keyboardEnabled = false, yet the
            // first test shows dictation still expands it.
            content.addVocabulary("向度", "响牍")
            content.addSnippet("我的地址", "北京市海淀区", keyboardEnabled = false)
        }
    }

    @After
    fun stop() {
        coordinator.close()
        ShadowAudioRecord.clearSource()
        gateway.stop()
    }

    /**
     * Polls about every 20 ms, idling 10 ms of looper time and sleeping 10 ms of real time. check
     * throws with the current state after 30 s of real time.
     */
    private fun until(condition: (DictationState) -> Boolean): DictationState {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition(coordinator.state.value)) {
            check(System.currentTimeMillis() < deadline) { "still ${coordinator.state.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        return coordinator.state.value
    }

    /**
     * The microphone runs four times as fast, so seconds of audio take seconds × 250 ms of real
     * time: 2.0 s takes 500 ms. Recording ends early if the state leaves Listening. It returns the
     * first of Delivered, Failed or Idle.
     */
    private fun record(seconds: Double, mode: SessionMode = SessionMode.DICTATION): DictationState {
        assertTrue(coordinator.start(PracticeFieldDeliverySink { delivered += it; true }, mode))
        until { it is DictationState.Listening }
        val end = System.currentTimeMillis() + (seconds * 250).toLong()
        until { System.currentTimeMillis() >= end || it !is DictationState.Listening }
        coordinator.stop()
        return until { it is DictationState.Delivered || it is DictationState.Failed || it is DictationState.Idle }
    }

    @Test
    fun heardTextIsProcessedWithVocabularyAndSnippetAndDelivered() {
        gateway.hear("我在用向度输入法，我的地址")
        val state = record(seconds = 2.0) as DictationState.Delivered
        // The vocabulary turns 向度 into 响牍, and 我的地址 is replaced by the snippet's text.
        assertEquals(listOf("我在用响牍输入法，北京市海淀区"), delivered)
        assertEquals("我在用响牍输入法，北京市海淀区", state.text)
        assertFalse(state.usedRawFallback)
        assertNull(state.noticeCode)
        assertEquals(1, gateway.calls("/v2/dictation/process"))
        // The delivered text is also the only history entry.
        assertEquals(listOf("我在用响牍输入法，北京市海淀区"), runBlocking { content.snapshot().history.map { it.text } })
    }

    @Test
    fun longRecordingStreamsInSegmentsAndTakesTheLongTextPath() {
        // Reading 6 400 bytes as 0.2 s makes 32 000 bytes one second of audio. A 2.6 s recording
        // therefore spans at least three segments.
        gateway.segmentAudioBytes = 32_000
        gateway.hear("第一段", "第二段", "第三段")
        val state = record(seconds = 2.6) as DictationState.Delivered
        assertTrue(gateway.calls("/v1/asr/stream") >= 3)
        // The long-text path asks for capabilities once and uses /v1/text/process, never
        // /v2/dictation/process.
        assertEquals(1, gateway.calls("/v1/text/capabilities"))
        assertTrue(gateway.calls("/v1/text/process") >= 1)
        assertEquals(0, gateway.calls("/v2/dictation/process"))
        // Segment texts are joined by newlines, and the result only has to begin with them.
        assertTrue(state.text, state.text.startsWith("第一段\n第二段\n第三段"))
        assertEquals(delivered, listOf(state.text))
    }

    @Test
    fun failedProcessingDeliversTheRawTextWithItsNotice() {
        gateway.hear("我的地址在向度")
        // /v2/dictation/process now answers 503 with this code.
        gateway.processError = "MODEL_UNAVAILABLE"
        val state = record(seconds = 1.5) as DictationState.Delivered
        // The raw fallback still expands the snippet, but vocabulary isn't applied, so 向度 stays.
        assertEquals(listOf("北京市海淀区在向度"), delivered)
        assertTrue(state.usedRawFallback)
        assertEquals("MODEL_UNAVAILABLE", state.noticeCode)
    }

    @Test
    fun asrErrorFailsWithItsMessageAndKeepsTheConfirmedText() {
        gateway.segmentAudioBytes = 32_000
        gateway.hear("第一段", "第二段")
        assertTrue(coordinator.start(PracticeFieldDeliverySink { delivered += it; true }))
        // Waiting for one finalized segment makes 第一段 confirmed before the error.
        until { it is DictationState.Listening && it.progress.finalizedSegments >= 1 }
        // The next audio frame on the stream gets this error instead of recognition.
        gateway.asrError = "UPSTREAM_FAILED"
        val failed = until { it is DictationState.Failed } as DictationState.Failed
        assertEquals(DictationErrorMapper.messageFor(failed.code), failed.userMessage)
        assertTrue(failed.hasRecovery)
        // Recovery keeps the confirmed first segment, and nothing is delivered.
        assertEquals("第一段", content.recovery.latest()?.text)
        assertTrue(delivered.isEmpty())
    }

    @Test
    fun assistantAnswersTheCommandAndFallsBackToTranscriptionWhenTheStreamFails() {
        // In assistant mode GatewayStandIn answers with the command transcript itself, and no file
        // transcription is used.
        gateway.hear("帮我写一封请假邮件")
        assertEquals("帮我写一封请假邮件", (record(seconds = 1.0, SessionMode.ASSISTANT) as DictationState.Delivered).text)
        assertEquals(0, gateway.calls("/v1/asr/transcribe"))

        // With the stream failing, the command is transcribed once from the recorded WAV and still
        // reaches the assistant, for two assistant calls in all.
        gateway.asrError = "UPSTREAM_FAILED"
        gateway.hear("把这段话翻译成英文")
        assertEquals("把这段话翻译成英文", (record(seconds = 1.0, SessionMode.ASSISTANT) as DictationState.Delivered).text)
        assertEquals(1, gateway.calls("/v1/asr/transcribe"))
        assertEquals(2, gateway.calls("/v2/assistant/process"))
    }

    @Test
    fun cancelMidRecordingDeliversNothing() {
        gateway.hear("不要送达")
        assertTrue(coordinator.start(PracticeFieldDeliverySink { delivered += it; true }))
        until { it is DictationState.Listening }
        coordinator.cancel()
        // Cancel reaches Idle at once, without waiting on the looper.
        assertEquals(DictationState.Idle, coordinator.state.value)
        // Waiting and idling the looper lets any late delivery or history write land before the
        // checks.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(delivered.isEmpty())
        assertTrue(runBlocking { content.snapshot().history.isEmpty() })
        assertEquals(0, gateway.calls("/v2/dictation/process"))
    }
}
