package com.pelvavex.xiangdu.app

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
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
        fun standIns() {
            AppTestSupport.gateway
        }
    }

    @After
    fun forget() = AppTestSupport.forgetDatabase()

    private fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { compose.waitForIdle() }

    private fun MainActivity.started(): Intent? = shadowOf(this).nextStartedActivity

    @Test
    fun consentAgreeGoesOnDeclineFinishesAndLegalLinksOpenOrExplain() {
        launch().use { scenario ->
            compose.onNodeWithTag("onboarding-consent-agreement").also { node ->
                val layouts = mutableListOf<TextLayoutResult>()
                node.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
                val box = layouts.single().getBoundingBox(layouts.single().layoutInput.text.text.indexOf("用户协议"))
                node.performTouchInput { click(box.center) }
                scenario.onActivity { assertEquals(Intent.ACTION_VIEW, it.started()?.action) }
                shadowOf(context).checkActivities(true)
                node.performTouchInput { click(box.center) }
                compose.onNodeWithText("打开失败").assertIsDisplayed()
                compose.onNodeWithText("知道了").performClick()
                shadowOf(context).checkActivities(false)
            }
            compose.onNodeWithTag("onboarding-consent-agree").performClick()
            assertTrue(OnboardingStore(context).isConsentGranted())
            compose.onNodeWithText("启用响牍输入法").assertIsDisplayed()
            compose.until { app.accountSessions.state.value.authState != com.pelvavex.xiangdu.account.AccountAuthState.RESTORING }
        }
    }

    @Test
    fun declineFinishes() {
        launch().use { scenario ->
            compose.onNodeWithTag("onboarding-consent-decline").performClick()
            scenario.onActivity { assertTrue(it.isFinishing) }
            assertFalse(OnboardingStore(context).isConsentGranted())
        }
    }

    @Test
    fun enablingAndSelectingTheKeyboardOpensTheApp() {
        AppTestSupport.consent()
        launch().use { scenario ->
            compose.onNodeWithText("启用响牍输入法").performClick()
            scenario.onActivity { assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, it.started()?.action) }
            AppTestSupport.enableKeyboard(selected = false)
            scenario.onActivity { it.onWindowFocusChanged(true) }
            compose.onNodeWithText("切换到响牍输入法").performClick()
            AppTestSupport.enableKeyboard()
            scenario.onActivity { it.onWindowFocusChanged(true) }
            compose.onNodeWithTag("main-nav-home").assertIsDisplayed()
        }
    }

    @Test
    fun voiceTrialShowsTheProcessedSpeechAndCopiesIt() {
        AppTestSupport.consent()
        AppTestSupport.enableKeyboard()
        AppTestSupport.microphone()
        runBlocking { app.content.addVocabulary("向度", "响牍") }
        gateway.hear("向度的语音试用")
        launch().use { scenario ->
            compose.onNodeWithTag("home-independent-dictation").performClick()
            compose.onNodeWithTag("home-trial-start").performClick()
            compose.until { compose.shows("home-trial-stop") }
            Thread.sleep(400)
            compose.onNodeWithTag("home-trial-stop").performClick()
            compose.until { compose.shows("home-trial-copy") }
            compose.onNodeWithText("响牍的语音试用").assertIsDisplayed()
            compose.onNodeWithTag("home-trial-copy").performClick()
            assertEquals("响牍的语音试用", clipboardText())

            gateway.hear("帮我写一句问候")
            compose.onNodeWithTag("home-independent-assistant").performClick()
            compose.onNodeWithTag("home-trial-start").performClick()
            compose.until { compose.shows("home-trial-stop") }
            compose.onNodeWithTag("home-trial-close").performClick()
            compose.until { app.dictation.state.value is com.pelvavex.xiangdu.session.DictationState.Idle }
            assertEquals(0, gateway.calls("/v2/assistant/process"))
        }
    }
}
