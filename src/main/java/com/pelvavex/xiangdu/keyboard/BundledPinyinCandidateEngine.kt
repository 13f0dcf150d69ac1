/*
 * Serves pinyin lookups from an in-memory engine that prepare() builds once from the basic and
 * phrase lexicon assets, and until then every lookup returns a placeholder marked loading.
 * Nine-key lookups also need prepareNineKey(), and volatile flags let other threads see whether
 * that step finished or failed.
 */
package com.pelvavex.xiangdu.keyboard

import android.content.res.AssetManager

internal class BundledPinyinCandidateEngine(
    private val assetManager: AssetManager,
    private val assetPath: String = "pinyin/basic_lexicon.tsv",
    private val loader: PinyinLexiconLoader = PinyinLexiconLoader(),
    private val phraseAssetPath: String = "pinyin/phrase_lexicon.tsv",
) : PinyinCandidateEngine {
    /**
     * Stays null until prepare() has loaded the lexicon, and each lookup checks it.
     */
    @Volatile private var delegate: InMemoryPinyinCandidateEngine? = null
    @Volatile private var nineKeyPrepared = false
    @Volatile private var nineKeyPreparationFailed = false

    fun prepare() {
        // Checked again under the lock so that concurrent callers load the lexicon only once.
        if (delegate == null) {
            synchronized(this) {
                if (delegate == null) {
                    val lexicon = loader.loadProduction(assetManager, assetPath, phraseAssetPath)
                    delegate = InMemoryPinyinCandidateEngine(lexicon)
                }
            }
        }
    }

    fun lookupIncremental(input: String): PinyinLookup =
        delegate?.lookupIncremental(input)
            ?: PinyinLookup(
                input = input,
                normalizedInput = PinyinSyllableParser.normalize(input),
                loading = true,
            )

    @Suppress("FunctionName")
    internal fun prepareNineKey() {
        if (nineKeyPrepared) return
        // Cleared at each attempt so that lookups during a retry report loading rather than
        // unavailable.
        nineKeyPreparationFailed = false
        try {
            prepare()
            checkNotNull(delegate).prepareNineKey()
            nineKeyPrepared = true
        } catch (error: Exception) {
            nineKeyPreparationFailed = true
            // Rethrown so the caller sees the error, while the flag stays set for later nine-key
            // lookups.
            throw error
        }
    }

    @Suppress("FunctionName")
    internal fun lookupNineKey(
        query: NineKeyQuery,
        learning: PinyinPersonalization?,
    ): PinyinLookup = checkNotNull(lookupCurrentNineKey(query, learning) { true })

    @Suppress("FunctionName")
    internal fun lookupCurrentNineKey(
        query: NineKeyQuery,
        learning: PinyinPersonalization?,
        isCurrent: () -> Boolean,
    ): PinyinLookup? {
        if (!nineKeyPrepared) {
            val preparationFailed = nineKeyPreparationFailed
            // Before preparation succeeds this gives loading=true and nineKeyUnavailable=false, or
            // loading=false and nineKeyUnavailable=true after a failed attempt; the raw query
            // stands in as normalized input.
            return PinyinLookup(
                input = query.raw,
                normalizedInput = query.raw,
                loading = !preparationFailed,
                nineKeySpelling = query.spelling,
                nineKeyUnavailable = preparationFailed,
            )
        }
        return checkNotNull(delegate).lookupCurrentNineKey(query, learning, isCurrent)
    }

    fun resetComposition() {
        delegate?.resetComposition()
    }

    override fun lookup(input: String): PinyinLookup =
        PinyinRuntimeTrace.stage("decoder_adapter") {
            delegate?.lookup(input)
                ?: PinyinLookup(
                    input = input,
                    normalizedInput = PinyinSyllableParser.normalize(input),
                    loading = true,
                )
        }

}
