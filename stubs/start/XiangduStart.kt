// The start command's launcher, not a test: under Robolectric (the host), with the gateway and
// AndroidKeyStore stand-ins running on this machine and the gateway settings pointed at them, it
// creates XiangduApplication, launches MainActivity and prints the texts that the screen shows,
// then starts the keyboard service on an editor, types nihao, ma and jiqi and prints the keys
// and candidates that it shows after each. Run it with the command in README.md.
package stubs.start

import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ImeTracker
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelvavex.xiangdu.MainActivity
import com.pelvavex.xiangdu.ime.XiangduInputMethodService
import com.pelvavex.xiangdu.keyboard.KeyboardNodeRole
import com.pelvavex.xiangdu.keyboard.KeyboardNodeTag
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.gateway.GatewayStandIn
import stubs.keystore.MemoryAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
class XiangduStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        ActivityScenario.launch(MainActivity::class.java).use {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            println("== The screen shows:")
            compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { print(it, "") }
        }
        startKeyboard()
        gateway.stop()
    }

    /** Plays the system: binds the keyboard service to an editor through its InputMethod interface and shows its window. */
    private fun startKeyboard() {
        val editor = EditText(ApplicationProvider.getApplicationContext())
        val info = EditorInfo()
        val connection = editor.onCreateInputConnection(info)
        val service = Robolectric.buildService(XiangduInputMethodService::class.java).create().get()
        service.window.javaClass.getDeclaredMethod("setToken", IBinder::class.java).apply { isAccessible = true }.invoke(service.window, Binder())
        val ime = service.onCreateInputMethodInterface() as InputMethod
        ime.startInput(connection, info)
        ime.showSoftInputWithToken(0, null, Binder(), ImeTracker.Token.empty())
        val keyboard = service.window.window!!.decorView
        fun tap(tag: KeyboardNodeTag) {
            keyboard.findViewWithTag<View>(tag).performClick()
            do {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            } while (service.keyboardController!!.lastLookup.let { it.pending || it.loading })
        }
        listOf("nihao", "ma", "jiqi").forEach { word ->
            word.forEach { letter -> tap(KeyboardNodeTag(KeyboardNodeRole.CHARACTER, letter.toString())) }
            println("== The keyboard shows, after typing $word (editor: \"${editor.text}\"):")
            printRows(keyboard)
            word.forEach { tap(KeyboardNodeTag(KeyboardNodeRole.BACKSPACE)) }
        }
    }

    /** One line for each row of shown keys or candidates. */
    private fun printRows(view: View) {
        if (view !is ViewGroup || !view.isShown) return
        val children = (0 until view.childCount).map { view.getChildAt(it) }.filter { it.isShown }
        val labels = children.mapNotNull { child -> (child as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() } ?: child.contentDescription?.let { "[$it]" } }
        if (labels.isNotEmpty()) println(labels.joinToString("  "))
        children.forEach { printRows(it) }
    }

    private fun print(node: SemanticsNode, indent: String) {
        val texts = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        val description = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        val line = listOfNotNull(texts, description?.let { "[$it]" }).joinToString(" ")
        if (line.isNotBlank()) println(indent + line)
        node.children.forEach { print(it, if (line.isNotBlank()) "$indent  " else indent) }
    }

    companion object {
        private val gateway = GatewayStandIn()

        init {
            // Before Robolectric creates XiangduApplication, which reads both settings.
            MemoryAndroidKeyStore.install()
            val url = gateway.start()
            System.setProperty("xiangdu.gateway.url", url)
            System.setProperty("xiangdu.update.origin", url)
        }
    }
}
