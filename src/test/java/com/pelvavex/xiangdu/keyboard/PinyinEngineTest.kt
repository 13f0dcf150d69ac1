/*
 * Checks the bundled pinyin candidate engine from several sides. It covers full spellings,
 * initials, partial syllables, one-letter typos and apostrophe separators; nine-key digit lookups,
 * with a chosen spelling narrowing the candidates; a phrase learned from repeated commits that
 * survives a new store over the same encrypted file and is then forgotten; and typing through
 * KeyboardInputController into a real EditText. JUnit builds a fresh instance, and so a freshly
 * prepared engine, for each test. AppTestSupport.forgetDatabase() runs after each test.
 */
package com.pelvavex.xiangdu.keyboard

import android.content.Context
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.pelvavex.xiangdu.app.AppTestSupport
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.MemoryAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
class PinyinEngineTest {
    /**
     * The engine is built from the app's assets and prepared before any lookup. Nine-key lookups
     * need the separate prepareNineKey call.
     */
    private val engine = BundledPinyinCandidateEngine(ApplicationProvider.getApplicationContext<Context>().assets)
        .apply { prepare() }

    @After
    fun forgetLearningStore() = AppTestSupport.forgetDatabase()

    /**
     * The visible candidates' texts, in the order the engine ranks them.
     */
    private fun texts(input: String) = engine.lookup(input).visibleCandidates.map { it.text }

    @Test
    fun typedPinyinOffersTheWordFirst() {
        assertEquals("你好", texts("nihao").first())
        assertEquals("中国", texts("zhongguo").first())
    }

    @Test
    fun initialsPartialSyllablesTyposAndSeparators() {
        // Initials alone only have to bring 中国 into the top three, not first. The list is the
        // failure message so a wrong ranking shows.
        texts("zg").let { assertTrue(it.toString(), "中国" in it.take(3)) }
        texts("nih").let { assertTrue(it.toString(), "你好" in it) }
        // "nihso" has one wrong letter in place of the a of "nihao", yet 你好 must still be offered.
        texts("nihso").let { assertTrue(it.toString(), "你好" in it) }
        assertEquals("西安", texts("xi'an").first())
        // The apostrophe forces a syllable split. "xian" may read as one syllable and offer 先,
        // while "xi'an" reads as xi + an and must not.
        assertTrue("先" in texts("xian") && "先" !in texts("xi'an"))
    }

    @Test
    fun nineKeyDigitsOfferTheWordAndAChosenSpellingFilters() {
        engine.prepareNineKey()
        // On a phone keypad n=6, i=4, h=4, a=2, o=6, so "64426" spells nihao.
        val lookup = engine.lookupNineKey(NineKeyQuery("64426"), null)
        assertEquals("你好", lookup.visibleCandidates.first().text)
        // The first two digits also spell "mi" (m=6, i=4), so that spelling is offered as a
        // choice.
        assertTrue(NineKeySpelling("mi", 2) in lookup.nineKeySpellings)
        // Choosing the spelling keeps only candidates whose pinyin starts with "mi". isNotEmpty
        // stops all() passing on an empty list.
        val filtered = engine.lookupNineKey(NineKeyQuery("64426", NineKeySpelling("mi", 2)), null).visibleCandidates
        assertTrue(filtered.isNotEmpty() && filtered.all { it.pinyin.startsWith("mi") })
    }

    @Test
    fun aPhraseCommittedThreeTimesIsLearnedKeptAcrossARestartAndForgotten() {
        // The keystore stub is installed before the learning store loads, because the store read
        // after the restart goes through EncryptedLearningFile.
        MemoryAndroidKeyStore.install()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val store = AndroidPinyinLearning.get(context)
        // The learning is only touched once loading has finished.
        runBlocking { store.awaitLoaded() }
        store.learning.setBundledKeys(AndroidPinyinLearning.bundledKeys(context))
        val commits = PinyinCommitLearning(store.learning, { true })
        val you = engine.lookup("ni").visibleCandidates.first { it.text == "你" }
        val hate = engine.lookup("hen").visibleCandidates.first { it.text == "恨" }
        // Each of the three compositions commits 你 and then 恨 explicitly, marking only the second
        // commit as complete.
        repeat(3) {
            commits.startComposition()
            commits.candidateCommitted(you, explicit = true, complete = false)
            commits.candidateCommitted(hate, explicit = true, complete = true)
        }
        // Everything must be written before a second store reads it back.
        assertTrue(runBlocking { store.awaitPersistence() })

        // A new PinyinLearningStore over a new EncryptedLearningFile sees only what was persisted,
        // as after a restart.
        val restarted = PinyinLearningStore(EncryptedLearningFile(context))
        assertTrue(runBlocking { restarted.awaitLoaded() })
        val personalized = PersonalizedPinyinCandidateEngine(engine, restarted.learning, { true })
        fun ranks() = personalized.lookup("nihen").visibleCandidates.map { it.text }
        // If either word is missing, indexOf gives -1 and the range check fails. So 你恨 must be
        // present and ahead of 你很.
        ranks().let { assertTrue(it.toString(), it.indexOf("你恨") in 0 until it.indexOf("你很")) }
        val learned = personalized.lookup("nihen").visibleCandidates.first { it.text == "你恨" }
        // The key is derived from the learned candidate itself. The !! requires from() to give a
        // key for it.
        restarted.learning.forget(PinyinLearningKey.from(learned)!!)
        ranks().let { assertTrue(it.toString(), it.indexOf("你恨") > it.indexOf("你很")) }
    }

    @Test
    fun typedPinyinIsCommittedIntoTheEditorThroughTheKeyboardController() {
        val editor = EditText(ApplicationProvider.getApplicationContext<Context>())
        val info = EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT }
        val connection = editor.onCreateInputConnection(info)
        // The controller gets the input connection and editor info through lambdas, plus the
        // engine and an empty callback.
        val controller = KeyboardInputController({ connection }, { info }, engine, {})
        "nihao".forEach { controller.handleTextInput(it.toString()) }
        assertEquals("你好", controller.lastLookup.browsableCandidates.first().text)
        // Selecting index 0 commits the top browsable candidate 你好 into the editor.
        assertTrue(controller.selectCandidate(0))
        assertEquals("你好", editor.text.toString())
        "zhongguo".forEach { controller.handleTextInput(it.toString()) }
        // Space commits the top candidate for the composing "zhongguo", appended after the earlier
        // text.
        assertTrue(controller.space())
        assertEquals("你好中国", editor.text.toString())
    }
}
