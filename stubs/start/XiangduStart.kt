// The start command's launcher, not a test: under Robolectric (the host), with the gateway and
// AndroidKeyStore stand-ins running on this machine and the gateway settings pointed at them, it
// creates XiangduApplication, launches MainActivity and prints the texts that the screen shows.
// Run it with the command in README.md.
package stubs.start

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import com.pelvavex.xiangdu.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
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
        gateway.stop()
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
