/*
 * Drives XiangduInputMethodService under Robolectric the way the system would. open() builds the
 * service and routes its privileged system calls into a proxy that records method names. It then
 * gives the window a token, binds an EditText's input connection through the InputMethod interface
 * and shows the keyboard. Tests find keys by their KeyboardNodeTag or visible text, click them or
 * send touch events, and call settle() to pump the main looper until lookups finish. The
 * assertions check the editor text, editor actions, recorded system calls, learned usage and the
 * dictation state. After each test the service is destroyed, the gateway is marked available again
 * and the database is forgotten.
 */
package com.pelvavex.xiangdu.ime

import android.Manifest
import android.content.pm.PackageManager
import android.inputmethodservice.InputMethodService
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ImeTracker
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import com.android.internal.infra.AndroidFuture
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations
import com.android.internal.inputmethod.InputMethodPrivilegedOperations
import com.android.internal.view.menu.MenuItemImpl
import com.pelvavex.xiangdu.XiangduApplication
import com.pelvavex.xiangdu.app.AppTestSupport
import com.pelvavex.xiangdu.app.AppTestSupport.context
import com.pelvavex.xiangdu.app.AppTestSupport.gateway
import com.pelvavex.xiangdu.keyboard.AndroidPinyinLearning
import com.pelvavex.xiangdu.keyboard.ExpandedCandidatesView
import com.pelvavex.xiangdu.keyboard.KeyboardNodeRole
import com.pelvavex.xiangdu.keyboard.KeyboardNodeRole.BACKSPACE
import com.pelvavex.xiangdu.keyboard.KeyboardNodeRole.CHARACTER
import com.pelvavex.xiangdu.keyboard.KeyboardNodeRole.EDITOR_ACTION
import com.pelvavex.xiangdu.keyboard.KeyboardNodeRole.NINE_KEY_DIGIT
import com.pelvavex.xiangdu.keyboard.KeyboardNodeRole.VOICE
import com.pelvavex.xiangdu.keyboard.KeyboardNodeTag
import com.pelvavex.xiangdu.keyboard.PinyinCandidateButton
import com.pelvavex.xiangdu.session.DictationState
import java.lang.reflect.Proxy
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowPopupMenu

/** The keyboard as the system runs it: the service bound to an editor through its InputMethod interface. */
@RunWith(RobolectricTestRunner::class)
class InputMethodServiceTest {
    companion object {
        /**
         * JvmStatic is needed because JUnit calls BeforeClass methods as static methods.
         */
        @BeforeClass
        @JvmStatic
        fun standIns() = AppTestSupport.pointAtStandIns()
    }

    private val app get() = context as XiangduApplication
    private val editor = EditText(context)
    private val editorActions = mutableListOf<Int>()
    /** What the keyboard asked of the system, such as hiding itself or switching to the next keyboard. */
    private val system = mutableListOf<String>()
    /**
     * Set only by open(), so stop() checks isInitialized for tests that fail before opening.
     */
    private lateinit var running: ServiceController<XiangduInputMethodService>
    private val service get() = running.get()
    private lateinit var surface: ImeSurface

    @After
    fun stop() {
        if (::running.isInitialized) running.destroy()
        // Reset so that a test that made the gateway unavailable does not affect the next test.
        gateway.unavailable = false
        AppTestSupport.forgetDatabase()
    }

    private fun open(inputType: Int = InputType.TYPE_CLASS_TEXT, imeOptions: Int = EditorInfo.IME_ACTION_UNSPECIFIED) {
        editor.inputType = inputType
        editor.imeOptions = imeOptions
        editor.setOnEditorActionListener { _, action, _ -> editorActions += action; true }
        val info = EditorInfo()
        // EditText fills info from its inputType and imeOptions here, which is why both are set
        // first.
        val connection = editor.onCreateInputConnection(info)
        running = Robolectric.buildService(XiangduInputMethodService::class.java).create()
        // mPrivOps is replaced through reflection. Calls such as hideMySoftInput or
        // switchToNextInputMethod then land in system instead of a system service.
        val privileged = InputMethodService::class.java.getDeclaredField("mPrivOps").apply { isAccessible = true }
        (privileged.get(service) as InputMethodPrivilegedOperations).set(
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInputMethodPrivilegedOperations::class.java)) { _, method, args ->
                system += method.name
                // Any AndroidFuture argument is completed with true, so a caller waiting on a
                // result does not block.
                args?.filterIsInstance<AndroidFuture<Any?>>()?.forEach { it.complete(true) }
                // String-returning operations get "system" and all others get null.
                if (method.returnType == String::class.java) "system" else null
            } as IInputMethodPrivilegedOperations,
        )
        // The window gets a fresh Binder token before the keyboard is shown, because Android needs
        // a token to add a window.
        service.window.javaClass.getDeclaredMethod("setToken", IBinder::class.java).apply { isAccessible = true }.invoke(service.window, Binder())
        val ime = service.onCreateInputMethodInterface() as InputMethod
        // Input is started before the keyboard is shown, so the surface is built for this editor's
        // EditorInfo.
        ime.startInput(connection, info)
        ime.showSoftInputWithToken(0, null, Binder(), ImeTracker.Token.empty())
        surface = service.surface!!
        settle()
    }

    /** Lets the decoder, the dictation worker and the main thread catch up, until the keyboard shows no pending lookup. */
    private fun settle(timeoutMs: Long = 20_000, done: () -> Boolean = { true }) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            val lookup = service.keyboardController?.lastLookup
            if (done() && lookup?.pending != true && lookup?.loading != true) return
            check(System.currentTimeMillis() < deadline) { "still ${app.dictation.state.value}, $lookup" }
        }
    }

    /**
     * The surface itself counts as shown. Any other view needs to be VISIBLE with a shown View
     * parent all the way up, so a view whose parent is not a View counts as hidden.
     */
    private fun shown(view: View): Boolean = view === surface || (view.visibility == View.VISIBLE && (view.parent as? View)?.let(::shown) == true)

    /**
     * Lists the tree depth first, with each parent before its children.
     */
    private fun views(root: View = surface): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Returns the first shown view whose tag matches the role and value, ignoring case, and throws
     * if there is none. The empty default matches keys such as VOICE whose value is "".
     */
    private fun key(role: KeyboardNodeRole, value: String = ""): View =
        views().first { val tag = it.tag; tag is KeyboardNodeTag && tag.role == role && tag.value.equals(value, ignoreCase = true) && shown(it) }

    private fun labelled(text: String): View = views().first { (it as? TextView)?.text?.toString() == text && shown(it) }

    private fun candidates(inside: View = surface): List<String> = views(inside).filter { it is PinyinCandidateButton && shown(it) }.map { (it as TextView).text.toString() }

    /**
     * Every tap waits for settle(), so the next lookup starts from a quiet keyboard.
     */
    private fun tap(view: View) {
        view.performClick()
        settle()
    }

    /**
     * Because the match ignores case, "x" still finds the key after shift has turned it to "X".
     */
    private fun type(text: String) = text.forEach { tap(key(CHARACTER, it.toString())) }

    private fun touch(view: View, action: Int, downTime: Long, y: Float = 0f) {
        // The event is placed at x = 10. Down and up share downTime, so they form one gesture.
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 10f, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    private fun tapVoiceKey() {
        // Down and up are sent back to back without idling, which makes a short press rather than
        // a hold.
        val down = SystemClock.uptimeMillis()
        touch(key(VOICE), MotionEvent.ACTION_DOWN, down)
        touch(key(VOICE), MotionEvent.ACTION_UP, down)
    }

    /**
     * Read through a getter, so every use sees the learning's current snapshot.
     */
    private val learnedUsage get() = AndroidPinyinLearning.get(context).learning.snapshot.usage

    @Test
    fun typedPinyinIsOfferedAndCommittedByTapSpaceEnterAndRaw() {
        // IME_ACTION_SEND is what the editor-action key must report at the end of the test.
        open(imeOptions = EditorInfo.IME_ACTION_SEND)
        type("nihao")
        assertEquals("你好", candidates().first())
        tap(labelled("你好"))
        assertEquals("你好", editor.text.toString())
        type("zhongguo")
        // Space commits the first candidate for "zhongguo".
        tap(key(KeyboardNodeRole.SPACE))
        assertEquals("你好中国", editor.text.toString())
        type("xiangdu")
        // The label 原文 commits the typed letters unchanged.
        tap(labelled("原文"))
        assertEquals("你好中国xiangdu", editor.text.toString())
        tap(key(EDITOR_ACTION))
        assertEquals(listOf(EditorInfo.IME_ACTION_SEND), editorActions)
    }

    @Test
    fun moreCandidatesOpenPagesAndReturn() {
        open()
        type("shi")
        tap(labelled("更多"))
        val expanded = views().first { it is ExpandedCandidatesView }
        val firstPage = candidates(expanded)
        tap(labelled("下一页"))
        val secondPage = candidates(expanded)
        // The first page must hold exactly 32 candidates, and the second page must not repeat any
        // of them.
        assertTrue("$firstPage / $secondPage", firstPage.size == 32 && secondPage.isNotEmpty() && secondPage.none { it in firstPage })
        tap(labelled(secondPage.first()))
        assertEquals(secondPage.first(), editor.text.toString())
        assertFalse(shown(expanded))
    }

    @Test
    fun nineKeyDigitsCommitACandidate() {
        open()
        labelled("键盘布局").performClick()
        (ShadowPopupMenu.getLatestPopupMenu() as PopupMenu).menu.getItem(1).let { (it as MenuItemImpl).invoke() }
        settle()
        "64426".forEach { tap(key(NINE_KEY_DIGIT, it.toString())) }
        // Waits until candidates appear, since no lookup state covers the digits.
        settle { candidates().isNotEmpty() }
        assertEquals("你好", candidates().first())
        tap(labelled("你好"))
        assertEquals("你好", editor.text.toString())
    }

    @Test
    fun latinShiftCapsLockAndSymbolPages() {
        // A sentence-capitalising editor: switching from pinyin to Latin arms the capital.
        open(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        tap(key(KeyboardNodeRole.LANGUAGE))
        // Traced through: the armed capital gives "Hi", one shift capitalises only the next letter
        // to give "Xy", and two shifts lock capitals to give "AB".
        type("hi")
        tap(key(KeyboardNodeRole.SHIFT))
        type("xy")
        tap(key(KeyboardNodeRole.SHIFT))
        tap(key(KeyboardNodeRole.SHIFT))
        type("ab")
        assertEquals("HiXyAB", editor.text.toString())
        tap(key(KeyboardNodeRole.NUMBERS))
        tap(key(CHARACTER, "7"))
        // "#" is only reached from the number page through the 更多 symbol page.
        tap(key(KeyboardNodeRole.SYMBOL_PAGE, "更多"))
        tap(key(CHARACTER, "#"))
        assertEquals("HiXyAB7#", editor.text.toString())
    }

    @Test
    fun numberFieldsGetTheNumberPadAndEmailFieldsTheirStrip() {
        open(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        listOf("4", ".", "2").forEach { tap(key(CHARACTER, it)) }
        assertEquals("4.2", editor.text.toString())
        // The first service is destroyed and the editor emptied before open() binds a new service
        // for the email field.
        running.destroy()
        editor.setText("")
        open(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        type("me")
        // "@" comes from the strip shown for email fields, not from the letter keys.
        tap(labelled("@"))
        type("x")
        assertEquals("me@x", editor.text.toString())
    }

    @Test
    fun deleteRepeatsWhileHeldHideKeepsTheDraftOutOfTheEditorAndSwitchAsksTheSystem() {
        open()
        tap(key(KeyboardNodeRole.LANGUAGE))
        type("abcdefgh")
        tap(key(BACKSPACE))
        assertEquals("abcdefg", editor.text.toString())
        val down = SystemClock.uptimeMillis()
        touch(key(BACKSPACE), MotionEvent.ACTION_DOWN, down)
        // Holding for 520 ms of looper time lets the repeat fire. From "abcdefg" one to four
        // characters must remain, so at least three and at most six are deleted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(520))
        touch(key(BACKSPACE), MotionEvent.ACTION_UP, down)
        assertTrue(editor.text.toString(), editor.text.length in 1..4)
        // Back on pinyin, the switch key shows, and "ni" later stays a draft instead of being
        // committed as letters.
        tap(key(KeyboardNodeRole.LANGUAGE))
        tap(views().first { it.contentDescription == "切换键盘" && shown(it) })
        assertTrue(system.toString(), "switchToNextInputMethod" in system)
        val before = editor.text.toString()
        type("ni")
        tap(views().first { it.contentDescription == "收起键盘" && shown(it) })
        assertEquals(before, editor.text.toString())
        assertTrue(system.toString(), "hideMySoftInput" in system)
    }

    @Test
    fun committedWordsAreLearnedAndClearingLocalDataForgetsThem() {
        open()
        // Waits until learning is ready, so the commit below is recorded.
        settle { AndroidPinyinLearning.get(context).ready }
        type("nihao")
        tap(labelled("你好"))
        settle { learnedUsage.isNotEmpty() }
        assertTrue(learnedUsage.keys.toString(), learnedUsage.keys.any { it.startsWith("你好") })
        app.localDataReset.clear()
        // Clearing local data must empty the learned usage as well.
        settle { learnedUsage.isEmpty() }
    }

    @Test
    fun sensitiveFieldsLearnNothingAndOfferNoVoiceOrAssistant() {
        // Consent and the microphone permission are both granted, so voice is missing only because
        // of the password field.
        AppTestSupport.consent()
        AppTestSupport.microphone()
        open(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        type("nihao")
        tap(key(KeyboardNodeRole.SPACE))
        // Space still puts the typed text in, but no candidates are shown.
        assertTrue(candidates().isEmpty() && editor.text.isNotEmpty())
        assertTrue(learnedUsage.isEmpty())
        assertFalse(key(VOICE).isEnabled)
        // The assistant button must leave dictation Idle here.
        tap(labelled("助手"))
        assertEquals(DictationState.Idle, app.dictation.state.value)
    }

    @Test
    fun holdingTheVoiceKeyInsertsTheProcessedSpeechAndSlidingUpCancels() {
        AppTestSupport.consent()
        AppTestSupport.microphone()
        runBlocking { app.content.addVocabulary("向度", "响牍") }
        // One utterance for each hold, in order.
        gateway.hear("向度你好", "不要了")
        open()
        fun hold(slideUp: Boolean) {
            val down = SystemClock.uptimeMillis()
            touch(key(VOICE), MotionEvent.ACTION_DOWN, down)
            // 400 ms of looper time makes the touch a hold, and the real 400 ms sleep below lets
            // audio be captured while Listening.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            settle { app.dictation.state.value is DictationState.Listening }
            Thread.sleep(400)
            // Sliding to y = -200 before release cancels the session.
            if (slideUp) touch(key(VOICE), MotionEvent.ACTION_MOVE, down, -200f)
            touch(key(VOICE), MotionEvent.ACTION_UP, down, if (slideUp) -200f else 0f)
            // Waits until the session is gone and no longer Finalizing, so the editor text is
            // final.
            settle { app.dictation.currentSessionId == null && app.dictation.state.value !is DictationState.Finalizing }
        }
        hold(slideUp = false)
        // The vocabulary entry replaces 向度 with 响牍 in the heard text.
        assertEquals("响牍你好", editor.text.toString())
        hold(slideUp = true)
        assertEquals(DictationState.Idle, app.dictation.state.value)
        assertEquals("响牍你好", editor.text.toString())
    }

    /** Plays the system's part in the permission screen the keyboard opened: the user's answer comes back to it. */
    private fun answerMicrophonePermission(granted: Boolean) {
        // The keyboard must have started VoicePermissionActivity. When granting, the permission is
        // given to the app before the answer, with request code 1, is delivered.
        val asked = shadowOf(app).nextStartedActivity
        assertEquals(VoicePermissionActivity::class.java.name, asked.component?.className)
        if (granted) AppTestSupport.microphone()
        Robolectric.buildActivity(VoicePermissionActivity::class.java, asked).create().get().onRequestPermissionsResult(
            1, arrayOf(Manifest.permission.RECORD_AUDIO),
            intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED),
        )
        settle()
    }

    @Test
    fun theMicrophoneIsAskedForARefusalShowsTheErrorBarAndItsRetryAsksAgainAndResumes() {
        AppTestSupport.consent()
        gateway.hear("你好")
        open()
        tapVoiceKey()
        answerMicrophonePermission(granted = false)
        // A refusal shows the message together with its switch and close buttons.
        assertTrue(shown(labelled("需要麦克风权限才能开始语音")) && shown(labelled("切换")) && shown(labelled("×")))
        tap(labelled("重试"))
        // Retry opens the permission screen again, and granting it resumes into Listening.
        answerMicrophonePermission(granted = true)
        settle { app.dictation.state.value is DictationState.Listening }
        Thread.sleep(400)
        // The view tagged voice-finish ends listening so the heard text is delivered.
        tap(views().first { it.tag == "voice-finish" })
        settle { app.dictation.state.value is DictationState.Delivered }
        assertEquals("你好", editor.text.toString())
    }

    @Test
    fun anotherEditorTakingTheKeyboardInterruptsTheSessionAndNothingIsInserted() {
        AppTestSupport.consent()
        AppTestSupport.microphone()
        gateway.hear("你好")
        open()
        tapVoiceKey()
        settle { app.dictation.state.value is DictationState.Listening }
        val other = EditText(context)
        val info = EditorInfo()
        (service.onCreateInputMethodInterface() as InputMethod).startInput(other.onCreateInputConnection(info), info)
        settle { app.dictation.state.value is DictationState.Failed }
        assertEquals("VOICE_SESSION_INTERRUPTED", (app.dictation.state.value as DictationState.Failed).code)
        // Neither editor receives the heard text.
        assertTrue(editor.text.isEmpty() && other.text.isEmpty())
    }

    @Test
    fun theAssistantAnswersIntoTheEditor() {
        AppTestSupport.consent()
        AppTestSupport.microphone()
        gateway.hear("帮我写一句问候")
        open()
        tap(labelled("助手"))
        settle { app.dictation.state.value is DictationState.Listening }
        Thread.sleep(400)
        tap(views().first { it.tag == "voice-finish" })
        settle { app.dictation.state.value is DictationState.Delivered }
        // The heard request reaches the editor unchanged.
        assertEquals("帮我写一句问候", editor.text.toString())
    }
}
