package com.pelvavex.xiangdu.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.pelvavex.xiangdu.data.XiangduDatabase
import com.pelvavex.xiangdu.keyboard.AndroidPinyinLearning
import com.pelvavex.xiangdu.onboarding.OnboardingStore
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import stubs.gateway.GatewayStandIn
import stubs.keystore.MemoryAndroidKeyStore

/** What the app tests share: the stand-ins, a running microphone, and the steps a user takes before the app opens. */
object AppTestSupport {
    val gateway = GatewayStandIn()
    private val url = gateway.start()

    /** Called before Robolectric creates the first XiangduApplication of a test class, which reads both settings. */
    fun pointAtStandIns() {
        MemoryAndroidKeyStore.install()
        System.setProperty("xiangdu.gateway.url", url)
        System.setProperty("xiangdu.update.origin", url)
    }

    val context: Application get() = ApplicationProvider.getApplicationContext()

    fun consent() = OnboardingStore(context).setConsentGranted(true)

    /** The keyboard enabled in the system settings and chosen as the current one. */
    fun enableKeyboard(selected: Boolean = true) {
        val service = "${context.packageName}/.ime.XiangduInputMethodService"
        shadowOf(context.getSystemService(InputMethodManager::class.java))
            .setEnabledInputMethodInfoList(listOf(InputMethodInfo(context.packageName, "${context.packageName}.ime.XiangduInputMethodService", "响牍", null)))
        if (selected) Settings.Secure.putString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, service)
    }

    /** A microphone that speaks in real time, four times as fast. */
    fun microphone() {
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                Thread.sleep(25)
                repeat(sizeInShorts) { audioData[offsetInShorts + it] = (it % 200 - 100).toShort() }
                return sizeInShorts
            }
        })
    }

    /** The app-wide database and learning store outlive a test under Robolectric; the next test's app starts with its own. */
    fun forgetDatabase() {
        val field = XiangduDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as XiangduDatabase?)?.close()
        field.set(null, null)
        AndroidPinyinLearning::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        ShadowAudioRecord.clearSource()
    }

    fun ComposeTestRule.until(timeoutMs: Long = 20_000, describe: () -> Any? = { null }, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Background work runs meanwhile, then the main thread catches up with it.
            Thread.sleep(100)
            waitForIdle()
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "Condition still not satisfied after $timeoutMs ms: ${describe()}" }
        }
    }

    fun ComposeTestRule.shows(tag: String): Boolean = onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    fun clipboardText(): String? =
        context.getSystemService(android.content.ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()

    fun prefs(name: String) = context.getSharedPreferences(name, Context.MODE_PRIVATE)
}
