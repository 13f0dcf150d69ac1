/*
 * Decodes typed pinyin into Chinese candidates from a syllable trie built once from the lexicon.
 * lookup always decodes from scratch. lookupIncremental keeps a PrefixReuse state across
 * keystrokes and replays results cached per normalized prefix; resetComposition drops that state.
 * Nine-key queries go to a lazily built decoder that walks the same trie. Whole-word and
 * single-character lists are built as one-step paths and memoized per key.
 */
package com.pelvavex.xiangdu.keyboard

internal class InMemoryPinyinCandidateEngine(
    lexicon: PinyinLexicon,
    private val segmenter: PinyinSegmenter = PinyinSegmenter(),
    private val config: PinyinDecodeConfig = PinyinDecodeConfig(),
) : PinyinCandidateEngine {
    private companion object {
        /**
         * Walks the trie depth first, reporting each node's words before descending into every
         * child of every branch, so the callback sees every word under node.
         */
        fun visit(
            add: (PinyinCandidate, List<String>, Double) -> Unit,
            node: Node,
        ) {
            node.words.forEach { word -> add(word.candidate, word.pronunciation, word.lexicalScore) }
            node.branches.values.forEach { destinations -> destinations.forEach { (_, child) -> visit(add, child) } }
        }
    }

    /**
     * Snapshot kept per normalized prefix: the lookup plus the minimum array current when it was
     * decoded, so a replay restores both.
     */
    private class PrefixResult(
        lookup: PinyinLookup,
        val minimum: IntArray,
    ) {
        // A restored lookup reports fresh decode statistics.
        val restoredLookup: PinyinLookup = lookup.copy(stats = PinyinDecodeStats())
    }

    /**
     * Null until lookupIncremental first runs and again after resetComposition.
     */
    private var prefixReuse: PrefixReuse? = null
    private val wholeWordInventory: MutableMap<String, List<Word>> = linkedMapOf()
    private val dailyWords = lexicon.daily.byPinyin
        .mapValues { (_, entries) -> entries.mapTo(hashSetOf()) { it.text } }
    private val root: Node = PinyinRuntimeTrace.stage("trie_construction") {
        buildSyllableTrie(lexicon)
    }
    /**
     * Keeps only first-level words that are one Han character, canonically valid and spelled
     * exactly as their branch syllable: under the branch "ma", a word whose pinyin is "ma"
     * qualifies, and one with other pinyin does not.
     */
    private val singleCharacterInventory = root.branches.values.flatten().associate { (syllable, node) ->
        syllable to node.words.filter { word ->
            word.evidence.hanCharacters == 1 &&
                word.evidence.canonicalValid &&
                word.candidate.pinyin == syllable
        }
    }
    private val fuzzyRules = PinyinFuzzyRules
    /**
     * Built on first use; prepareNineKey forces construction before the first query.
     */
    private val nineKey by lazy {
        NineKeyPinyinDecoder(config) { add -> visit(add, root) }
    }

    internal fun prepareNineKey() {
        nineKey
    }

    private val singleCharacterPages = Bounded<String, List<PinyinCandidate>>(32)
    private val wholeWordPages = Bounded<String, List<PinyinCandidate>>(32)
    private var syllableCount: Int = 0
    private val appendReuseCrossover: Int = 22

    /**
     * The isCurrent check is always true, and checkNotNull throws if the decoder still returns
     * null.
     */
    internal fun lookupNineKey(
        query: NineKeyQuery,
        learning: PinyinPersonalization?,
    ): PinyinLookup = checkNotNull(nineKey.lookup(query, learning) { true })

    /**
     * Returns whatever the decoder returns, including null, with the caller's isCurrent check
     * passed through.
     */
    internal fun lookupCurrentNineKey(
        query: NineKeyQuery,
        learning: PinyinPersonalization?,
        isCurrent: () -> Boolean,
    ): PinyinLookup? = nineKey.lookup(query, learning, isCurrent)

    private fun wholeWords(raw: String): List<PinyinCandidate> {
        // Returns empty before the memo is consulted when raw has no inventory entry.
        val words = wholeWordInventory[raw] ?: return emptyList()
        wholeWordPages[raw]?.let { return it }
        // Highest lexical score first, rank breaks ties, and distinctBy keeps only the best word
        // per text.
        return words
            .sortedWith(compareByDescending<Word> { it.lexicalScore }.thenBy { it.candidate.rank })
            .distinctBy { it.candidate.text }
            .map { word ->
                var offset = 0
                // Mappings run back to back from zero by syllable length: pronunciation [xi, an]
                // gives spans 0–2 and 2–4, while the single step spans all of raw.
                val mappings = word.pronunciation.map { syllable ->
                    PinyinSyllableMapping(offset, offset + syllable.length, syllable, PinyinEdgeType.FULL).also {
                        offset += syllable.length
                    }
                }
                candidate(
                    path = Path(
                        listOf(
                            PinyinDecodeStep(
                                0,
                                raw.length,
                                PinyinEdgeType.FULL,
                                raw,
                                word.candidate.text,
                                word.candidate.rank,
                                mappings,
                                word.lexicalScore,
                                phraseEntry = word.candidate.phraseEntry,
                                strongExact = word.strongExact,
                                sourceEvidence = word.evidence,
                            ),
                        ),
                        exactSyllables = mappings.size,
                    ),
                    end = raw.length,
                    raw = raw,
                )
            }
            .also { wholeWordPages[raw] = it }
    }

    private fun singleCharacters(syllable: String): List<PinyinCandidate> {
        val words = singleCharacterInventory[syllable] ?: return emptyList()
        // Each candidate is one FULL step whose single mapping covers the whole syllable.
        return singleCharacterPages.getOrPut(syllable) {
            words.map { word ->
                candidate(
                    Path(
                        listOf(
                            PinyinDecodeStep(
                                0,
                                syllable.length,
                                PinyinEdgeType.FULL,
                                syllable,
                                word.candidate.text,
                                word.candidate.rank,
                                listOf(
                                    PinyinSyllableMapping(
                                        0,
                                        syllable.length,
                                        syllable,
                                        PinyinEdgeType.FULL,
                                    ),
                                ),
                                word.lexicalScore,
                                strongExact = word.strongExact,
                                sourceEvidence = word.evidence,
                            ),
                        ),
                        exactSyllables = 1,
                    ),
                    syllable.length,
                    syllable,
                )
            }
        }
    }

    /**
     * Counters from the latest incremental lookup, or default stats when no composition is active.
     */
    val incrementalStats: PinyinIncrementalStats
        get() = prefixReuse?.let {
            PinyinIncrementalStats(
                prefixRestored = it.restored,
                frontierRestored = it.frontierHits,
                transitionRestored = it.edgeHits,
                retainedCheckpoints = it.results.size,
                retainedHypotheses = it.frontier.size,
                retainedCandidates = it.emitted.size,
                batchRestored = it.batchHits,
                retainedBatches = it.batches.size,
            )
        } ?: PinyinIncrementalStats()

    fun resetComposition() {
        prefixReuse = null
    }

    fun lookupIncremental(input: String): PinyinLookup {
        val normalized = PinyinSyllableParser.normalize(input)
        // Empty, overlong or illegal input discards incremental state and takes a full lookup.
        if (normalized.isEmpty() || normalized.length > config.maxQueryChars ||
            !PinyinSyllableParser.isLegalInput(normalized)
        ) {
            resetComposition()
            return lookup(input)
        }

        var reuse = prefixReuse ?: PrefixReuse().also { prefixReuse = it }
        // State survives only if the new input extends or shortens the previous one: "nih" after
        // "ni", or backspacing to "ni", keeps it; "hao" replaces it.
        if (!normalized.startsWith(reuse.raw) && !reuse.raw.startsWith(normalized)) {
            reuse = PrefixReuse().also { prefixReuse = it }
        }
        // Per-call counters are cleared so incrementalStats describes only this lookup.
        reuse.frontierHits = 0
        reuse.edgeHits = 0
        reuse.batchHits = 0
        reuse.restored = false
        // A prefix seen before is replayed without decoding, with fresh stats and the caller's raw
        // input substituted when it differs.
        reuse.results[normalized]?.let { restored ->
            reuse.raw = normalized
            reuse.minimum = restored.minimum
            reuse.restored = true
            return if (restored.restoredLookup.input == input) {
                restored.restoredLookup
            } else {
                restored.restoredLookup.copy(input = input)
            }
        }
        // Traversal is retained only once the normalized input reaches appendReuseCrossover
        // characters.
        val result = PinyinRuntimeTrace.stage("decoder_total") {
            decode(
                input,
                reuse,
                retainTraversal = normalized.length >= appendReuseCrossover,
            )
        }
        reuse.results[normalized] = PrefixResult(result, reuse.minimum)
        return result
    }

    override fun lookup(input: String): PinyinLookup =
        PinyinRuntimeTrace.stage("decoder_total") {
            // Apostrophe input goes through separatedPinyinLookup with decode as its per-input
            // decoder; neither path uses prefix reuse.
            if (input.contains('\'')) {
                separatedPinyinLookup(input) { normalized ->
                    decode(normalized, reuse = null, retainTraversal = true)
                }
            } else {
                decode(input, reuse = null, retainTraversal = true)
            }
        }
}
