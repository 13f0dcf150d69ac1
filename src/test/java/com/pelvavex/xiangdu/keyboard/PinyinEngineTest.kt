package com.pelvavex.xiangdu.keyboard

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinyinEngineTest {
    private val engine = BundledPinyinCandidateEngine(ApplicationProvider.getApplicationContext<Context>().assets)
        .apply { prepare() }

    private fun texts(input: String) = engine.lookup(input).visibleCandidates.map { it.text }

    @Test
    fun typedPinyinOffersTheWordFirst() {
        assertEquals("你好", texts("nihao").first())
        assertEquals("中国", texts("zhongguo").first())
    }

    @Test
    fun initialsPartialSyllablesTyposAndSeparators() {
        assertTrue(texts("zg").toString(), "中国" in texts("zg").take(3))
        assertTrue(texts("nih").toString(), "你好" in texts("nih"))
        assertTrue(texts("nihso").toString(), "你好" in texts("nihso").take(5))
        assertEquals("西安", texts("xi'an").first())
        assertTrue("先" in texts("xian") && "先" !in texts("xi'an"))
    }

    @Test
    fun nineKeyDigitsOfferTheWordAndAChosenSpellingFilters() {
        engine.prepareNineKey()
        val lookup = engine.lookupNineKey(NineKeyQuery("64426"), null)
        assertEquals("你好", lookup.visibleCandidates.first().text)
        assertTrue(NineKeySpelling("mi", 2) in lookup.nineKeySpellings)
        val filtered = engine.lookupNineKey(NineKeyQuery("64426", NineKeySpelling("mi", 2)), null).visibleCandidates
        assertTrue(filtered.isNotEmpty() && filtered.all { it.pinyin.startsWith("mi") })
    }
}
