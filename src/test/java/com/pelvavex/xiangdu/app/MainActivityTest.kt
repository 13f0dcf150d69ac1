/*
 * Drives MainActivity from end to end under Robolectric on a fixed 400dp by 840dp screen:
 * onboarding consent, keyboard setup, the voice trial, history, personalization, the mine page,
 * diagnostics and about. Each test launches the activity through ActivityScenario and finds nodes
 * by test tag or text through an empty compose rule. The until extension waits out background work
 * and idles both Compose and the main looper, and stored data is checked through app.content's
 * snapshot. The class setup points the app at AppTestSupport's endpoints before the first
 * application exists, and forget() drops the app-wide database after each test.
 */
package com.pelvavex.xiangdu.app

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import com.pelvavex.xiangdu.MainActivity
import com.pelvavex.xiangdu.XiangduApplication
import com.pelvavex.xiangdu.data.LocalContentRepository
import com.pelvavex.xiangdu.app.AppTestSupport.clipboardText
import com.pelvavex.xiangdu.app.AppTestSupport.context
import com.pelvavex.xiangdu.app.AppTestSupport.gateway
import com.pelvavex.xiangdu.app.AppTestSupport.shows
import com.pelvavex.xiangdu.app.AppTestSupport.until
import com.pelvavex.xiangdu.onboarding.OnboardingStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h840dp")
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = context as XiangduApplication

    companion object {
        /** Runs before Robolectric creates the first test's XiangduApplication. */
        @BeforeClass
        @JvmStatic
        fun standIns() = AppTestSupport.pointAtStandIns()
    }

    /**
     * Closes and drops the database and learning singletons, so the next test's app starts with
     * empty content.
     */
    @After
    fun forget() = AppTestSupport.forgetDatabase()

    /**
     * waitForIdle lets the first composition settle before a test looks for nodes.
     */
    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { compose.waitForIdle() }

    /**
     * nextStartedActivity takes the oldest intent still queued, so each call sees a later launch
     * or null.
     */
    private fun MainActivity.started(): Intent? = shadowOf(this).nextStartedActivity

    @Test
    fun consentAgreeGoesOnDeclineFinishesAndLegalLinksOpenOrExplain() {
        launch().use { scenario ->
            compose.onNodeWithTag("onboarding-consent-agreement").also { node ->
                val layouts = mutableListOf<TextLayoutResult>()
                // GetTextLayoutResult fills the list with the node's text layout, which gives
                // character positions inside the one agreement paragraph.
                node.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
                // The box of the link text's first character. Clicking its centre lands on the
                // link rather than on the surrounding sentence.
                val box = layouts.single().getBoundingBox(layouts.single().layoutInput.text.text.indexOf("用户协议"))
                node.performTouchInput { click(box.center) }
                scenario.onActivity { assertEquals(Intent.ACTION_VIEW, it.started()?.action) }
                // With checkActivities(true), Robolectric throws when no activity resolves an
                // intent. The second click therefore takes the failure path and shows the error
                // dialog.
                shadowOf(context).checkActivities(true)
                node.performTouchInput { click(box.center) }
                compose.onNodeWithText("打开失败").assertIsDisplayed()
                compose.onNodeWithText("知道了").performClick()
                // Turned off again, so later intent launches in this test are not refused.
                shadowOf(context).checkActivities(false)
            }
            compose.onNodeWithTag("onboarding-consent-agree").performClick()
            assertTrue(OnboardingStore(context).isConsentGranted())
            compose.onNodeWithText("启用响牍输入法").assertIsDisplayed()
            // The test only ends after the account state has left RESTORING.
            compose.until { app.accountSessions.state.value.authState != com.pelvavex.xiangdu.account.AccountAuthState.RESTORING }
        }
    }

    @Test
    fun declineFinishes() {
        launch().use { scenario ->
            compose.onNodeWithTag("onboarding-consent-decline").performClick()
            // Declining finishes the activity without recording consent.
            scenario.onActivity { assertTrue(it.isFinishing) }
            assertFalse(OnboardingStore(context).isConsentGranted())
        }
    }

    @Test
    fun enablingAndSelectingTheKeyboardOpensTheApp() {
        AppTestSupport.consent()
        launch().use { scenario ->
            compose.onNodeWithText("启用响牍输入法").performClick()
            // The enable button sends the user to the system input-method settings.
            scenario.onActivity { assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, it.started()?.action) }
            // The keyboard is enabled but not selected. onWindowFocusChanged(true) acts as the
            // return from settings, so the screen checks again and offers the switch step.
            AppTestSupport.enableKeyboard(selected = false)
            scenario.onActivity { it.onWindowFocusChanged(true) }
            compose.onNodeWithText("切换到响牍输入法").performClick()
            AppTestSupport.enableKeyboard()
            // Once the keyboard is selected and focus returns, onboarding gives way to the home
            // tab.
            scenario.onActivity { it.onWindowFocusChanged(true) }
            compose.onNodeWithTag("main-nav-home").assertIsDisplayed()
        }
    }

    @Test
    fun voiceTrialShowsTheProcessedSpeechAndCopiesIt() {
        AppTestSupport.consent()
        AppTestSupport.enableKeyboard()
        // Grants RECORD_AUDIO and makes AudioRecord return a generated waveform, so dictation has
        // audio to capture.
        AppTestSupport.microphone()
        // The vocabulary entry rewrites the heard word into the preferred one. Showing the
        // rewritten text proves the result was processed, not only recognised.
        runBlocking { app.content.addVocabulary("向度", "响牍") }
        gateway.hear("向度的语音试用")
        launch().use { scenario ->
            compose.onNodeWithTag("home-independent-dictation").performClick()
            compose.onNodeWithTag("home-trial-start").performClick()
            compose.until(describe = { app.dictation.state.value }) { compose.shows("home-trial-stop") }
            // Lets some audio be recorded before stopping.
            Thread.sleep(400)
            compose.onNodeWithTag("home-trial-stop").performClick()
            compose.until { compose.shows("home-trial-copy") }
            compose.onNodeWithText("响牍的语音试用").assertIsDisplayed()
            compose.onNodeWithTag("home-trial-copy").performClick()
            assertEquals("响牍的语音试用", clipboardText())

            gateway.hear("帮我写一句问候")
            // The count of assistant calls so far; closing the trial before stopping must not add
            // one.
            val answered = gateway.calls("/v2/assistant/process")
            compose.onNodeWithTag("home-independent-assistant").performClick()
            compose.onNodeWithTag("home-trial-start").performClick()
            compose.until(describe = { app.dictation.state.value }) { compose.shows("home-trial-stop") }
            compose.onNodeWithTag("home-trial-close").performClick()
            compose.until { app.dictation.state.value is com.pelvavex.xiangdu.session.DictationState.Idle }
            assertEquals(answered, gateway.calls("/v2/assistant/process"))
            // The dictated result from the first trial must also reach history.
            tap("main-nav-history")
            compose.until { compose.onAllNodes(hasText("响牍的语音试用")).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    /** Scrolls a list to the node first, and clicks it through its semantics, wherever it lies. */
    private fun tap(tag: String) {
        // performScrollToNode fails when no list can scroll to the tag. runCatching drops that
        // failure, so nodes outside lists are still clicked.
        runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasTestTag(tag)) }
        // Clicking through semantics skips hit-testing, so a node that is partly off screen still
        // receives the click.
        compose.onNodeWithTag(tag).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    /**
     * Consent plus an enabled and selected keyboard skip onboarding, so the app opens on its main
     * navigation.
     */
    private fun appReady(): ActivityScenario<MainActivity> {
        AppTestSupport.consent()
        AppTestSupport.enableKeyboard()
        return launch()
    }

    /**
     * Blocks on the repository, so assertions see stored data rather than what the UI shows.
     */
    private fun snapshot() = runBlocking { app.content.snapshot() }

    @Test
    fun historyListsCopiesSharesReprocessesDeletesAndTurnsOnAgain() {
        runBlocking {
            app.content.addVocabulary("向度", "响牍")
            app.content.saveHistory("向度历史")
        }
        // History is seeded before launch. With one entry, single() yields the id that the row
        // tags embed.
        val id = snapshot().history.single().id
        appReady().use { scenario ->
            tap("main-nav-history")
            compose.until { compose.shows("history-copy-$id") }
            tap("history-copy-$id")
            assertEquals("向度历史", clipboardText())
            // Share, reprocess and delete sit behind the more-actions menu, which is opened again
            // before each.
            compose.onNodeWithContentDescription("更多操作").performClick()
            tap("history-share-$id")
            scenario.onActivity {
                // Sharing wraps a send intent in a chooser, with the history text as its
                // EXTRA_TEXT.
                val chooser = it.started()!!
                assertEquals(Intent.ACTION_CHOOSER, chooser.action)
                assertEquals("向度历史", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
            }
            compose.onNodeWithContentDescription("更多操作").performClick()
            tap("history-reprocess-$id")
            // Reprocessing applies the vocabulary to the stored text and replaces the entry;
            // single() would fail if a second one had been added.
            compose.until { snapshot().history.single().text == "响牍历史" }
            compose.until { compose.onAllNodes(hasText("响牍历史")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("更多操作").performClick()
            tap("history-delete-$id")
            compose.until { snapshot().history.isEmpty() }

            tap("main-nav-mine")
            // Switching history off on the mine page disables it. The history tab then offers
            // history-enable, which turns it back on.
            tap("mine-history-switch")
            assertFalse(LocalContentRepository.historyEnabled(context))
            tap("main-nav-history")
            compose.until { compose.shows("history-enable") }
            tap("history-enable")
            assertTrue(LocalContentRepository.historyEnabled(context))
        }
    }

    @Test
    fun vocabularySnippetsAndStylesAreEditedFromPersonalization() {
        appReady().use {
            tap("main-nav-personalization")
            tap("vocabulary-add")
            compose.onNodeWithTag("vocabulary-source").performTextInput("向度")
            // Confirming with only the source filled shows a validation error and stores nothing.
            tap("vocabulary-add-confirm")
            compose.onNodeWithTag("vocabulary-validation-error").assertTextEquals("请填写纠正后的写法")
            assertTrue(snapshot().vocabulary.isEmpty())
            compose.onNodeWithTag("vocabulary-preferred").performTextInput("响牍")
            tap("vocabulary-add-confirm")
            compose.until { snapshot().vocabulary.isNotEmpty() }
            val word = snapshot().vocabulary.single()
            assertEquals("向度" to "响牍", word.source to word.preferred)
            // The store can be ahead of the list, so this waits for the row before opening its
            // menu.
            compose.until { compose.shows("vocabulary-more-${word.id}") }
            tap("vocabulary-more-${word.id}")
            tap("vocabulary-delete-${word.id}")
            compose.until { snapshot().vocabulary.isEmpty() }

            // Tabs are tagged by index: 1 holds snippets and 2 holds styles.
            tap("personalization-tab-1")
            tap("snippet-add")
            // Confirming an empty snippet shows the title error.
            tap("snippet-add-confirm")
            compose.onNodeWithTag("snippet-title-error").assertIsDisplayed()
            compose.onNodeWithTag("snippet-title").performTextInput("地址")
            compose.onNodeWithTag("snippet-body").performTextInput("北京市海淀区")
            tap("snippet-add-confirm")
            compose.until { snapshot().snippets.isNotEmpty() }
            val snippet = snapshot().snippets.single()
            // A new snippet starts with keyboardEnabled false. Enabling it puts it into
            // keyboardSnippets as a title and body pair.
            assertEquals(Triple("地址", "北京市海淀区", false), Triple(snippet.title, snippet.body, snippet.keyboardEnabled))
            compose.until { compose.shows("snippet-more-${snippet.id}") }
            tap("snippet-more-${snippet.id}")
            tap("snippet-enable-${snippet.id}")
            compose.until { snapshot().snippets.single().keyboardEnabled }
            assertEquals(listOf("地址" to "北京市海淀区"), runBlocking { app.content.keyboardSnippets() })
            tap("snippet-more-${snippet.id}")
            tap("snippet-delete-${snippet.id}")
            compose.until { snapshot().snippets.isEmpty() }

            tap("personalization-tab-2")
            tap("style-concise")
            compose.until { snapshot().selectedStyle.id == "concise" }
        }
    }

    @Test
    fun mineClearsLocalDataAfterConfirmingAndReachesAccountAndSubscription() {
        runBlocking {
            app.content.saveHistory("要清除的历史")
            app.content.addVocabulary("向度", "响牍")
        }
        // Files the reset must reach: learning data under noBackupFilesDir, cached audio and a
        // diagnostics trace.
        val learning = java.io.File(context.noBackupFilesDir, "pinyin-learning-v1.enc").apply { writeText("learned") }
        val audio = java.io.File(context.cacheDir, "protected-audio/retry-old.xaudio").apply { parentFile!!.mkdirs(); writeText("audio") }
        val trace = java.io.File(context.filesDir, "diagnostics/voice-metadata.jsonl").apply { parentFile!!.mkdirs(); writeText("{}\n") }
        appReady().use {
            app.content.recovery.save("old-session", "要清除的恢复文字", 1, false, "DICTATION_INCOMPLETE")
            tap("main-nav-mine")
            tap("mine-clear-data")
            tap("mine-clear-confirm")
            compose.until { app.localDataReset.state.value == com.pelvavex.xiangdu.data.LocalDataResetState.Success }
            assertTrue(snapshot().history.isEmpty())
            assertTrue(snapshot().vocabulary.isEmpty())
            assertEquals(null, app.content.recovery.latest())
            // The learning file may be rewritten rather than deleted, and the trace may stay as
            // long as it is empty; the checks accept both outcomes.
            assertTrue(learning.readText() != "learned")
            assertFalse(audio.exists())
            assertFalse(trace.exists() && trace.length() > 0)

            // After the reset, the account and subscription pages are still reachable from the
            // mine page.
            tap("mine-account-status")
            compose.onNodeWithTag("account-profile").assertIsDisplayed()
            compose.onNodeWithText("返回").performClick()
            tap("mine-plan-status")
            compose.onNodeWithText("套餐与用量").assertIsDisplayed()
        }
    }

    @Test
    fun diagnosticsAreShownCopiedSharedAndTheRecoveredTextCopied() {
        // A recovery saved before launch makes the home screen show the last voice result with a
        // copy action.
        app.content.recovery.save("failed-session", "已识别的半句话", 1, false, "ASR_STREAM_CLOSED")
        appReady().use { scenario ->
            compose.onNodeWithText("上次语音结果").assertIsDisplayed()
            compose.onNodeWithText("复制").performClick()
            assertEquals("已识别的半句话", clipboardText())

            tap("main-nav-mine")
            tap("mine-diagnostics")
            // Waits until the report no longer shows its loading text, so copy takes the finished
            // report.
            compose.until { compose.onAllNodes(hasText("正在读取…").and(hasTestTag("diagnostic-report"))).fetchSemanticsNodes().isEmpty() }
            tap("diagnostic-copy")
            assertTrue(clipboardText()!!.isNotBlank())
            compose.onNodeWithTag("diagnostic-notice").assertTextEquals("诊断信息已复制")
            tap("diagnostic-share")
            scenario.onActivity {
                val chooser = it.started()!!
                assertEquals(Intent.ACTION_CHOOSER, chooser.action)
                // Copy and share carry the same report: the chooser's EXTRA_TEXT equals the
                // clipboard text.
                assertEquals(clipboardText(), chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
            }
        }
    }

    @Test
    fun aboutShowsTheVersionAndOpensTheLegalPages() {
        appReady().use { scenario ->
            tap("main-nav-mine")
            tap("mine-about")
            // Matched as a substring, so the version may sit inside a longer line.
            compose.onNodeWithText("1.2.10", substring = true).assertIsDisplayed()
            tap("about-terms")
            // started() consumes each intent, so the second check sees only the privacy page's
            // launch.
            scenario.onActivity { assertEquals(Intent.ACTION_VIEW, it.started()?.action) }
            tap("about-privacy")
            scenario.onActivity { assertEquals(Intent.ACTION_VIEW, it.started()?.action) }
        }
    }
}
