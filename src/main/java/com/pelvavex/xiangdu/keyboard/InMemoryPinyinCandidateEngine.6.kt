/*
 * Builds a syllable trie from a pinyin lexicon so that candidates can be looked up by syllable
 * path. Each lexicon candidate gets one or more syllable parses, and the word is inserted along
 * each parse's path while every node records the highest rank beneath it. After insertion, freeze
 * walks the trie bottom-up. It sorts each node's words, marks strong exact matches, indexes
 * multi-character Han words by spelling, precomputes completions and first-letter branches, and
 * then drops the children maps. syllableCount and wholeWordInventory are filled only as a side
 * effect of buildSyllableTrie.
 */
package com.pelvavex.xiangdu.keyboard

class InMemoryPinyinCandidateEngine(
    lexicon: PinyinLexicon,
    private val config: PinyinDecodeConfig = PinyinDecodeConfig(),
    private val segmenter: PinyinSegmenter = PinyinSegmenter(),
) : PinyinCandidateEngine {
    /**
     * A word reachable below a node, paired with the syllables that lead from that node down to
     * it.
     */
    private class Completion(
        val word: Word,
        val remaining: List<String>
    )

    private data class EdgeKey(
        val word: Word,
        val start: Int,
        val end: Int,
        val type: PinyinEdgeType,
        val mappings: List<PinyinSyllableMapping>,
        val remaining: List<String>?
    )

    private data class Branch(
        val node: Node,
        val transitions: List<PinyinSyllableMapping>,
        val swaps: List<Swap>
    )

    private data class Fragment(
        val position: Int,
        val lookahead: String
    )

    /**
     * Number of distinct syllable ids assigned by the last buildSyllableTrie call.
     */
    private var syllableCount = 0

    // Multi-syllable Han words keyed by their full pinyin spelling.
    private val wholeWordInventory = mutableMapOf<String, MutableList<Word>>()

    private fun buildSyllableTrie(lexicon: PinyinLexicon): Node {
        // Dense id for each distinct syllable, in order of first appearance.
        val syllableIds = LinkedHashMap<String, Int>()
        // The root stands for no syllable, so its syllable id is -1, while child syllable ids
        // start at 0.
        val root = Node(0, -1)
        var nextId = 1
        for ((spelling, candidates) in lexicon.byPinyin) {
            // Scoped to one spelling, so candidates with the same character count share a single
            // parse computation.
            val parsesByLength = LinkedHashMap<Int, List<List<String>>>()
            for (candidate in candidates.distinctBy { it.text }) {
                val codePointCount = candidate.text.codePointCount(0, candidate.text.length)
                val hanText = isHanText(candidate.text)
                // Abbreviation starts as allowed only for Han text of two or more code points.
                val word = Word(candidate, hanText && codePointCount >= 2)
                // Prefer the lexicon's own syllables, then one syllable per Han character,
                // and finally whatever the segmenter can make of the whole spelling.
                val parses: List<List<String>> = (
                    if (candidate.lexicalSyllables.isNotEmpty()) {
                        listOf(candidate.lexicalSyllables)
                    } else if (hanText && codePointCount in 1..config.maxWordSyllables) {
                        // solve returns every split of the spelling into exactly codePointCount
                        // syllables, so a two-character word gets only two-syllable parses.
                        parsesByLength.getOrPut(codePointCount) { syllableParses(spelling, codePointCount) }
                    } else {
                        emptyList()
                    }
                ).ifEmpty {
                    // The segmenter's result is used only if it covers the whole spelling and
                    // stays within maxWordSyllables; otherwise the candidate is not inserted.
                    segmenter.segment(spelling)
                        .takeIf {
                            it.isNotEmpty() && it.last().end == spelling.length &&
                                it.size <= config.maxWordSyllables
                        }
                        ?.let { segments -> listOf(segments.map { it.syllable }) }
                        ?: emptyList()
                }
                for (syllables in parses) {
                    // The root's maximumRank ends up as the best effectiveRank of any inserted
                    // word.
                    root.maximumRank = maxOf(root.maximumRank, word.effectiveRank)
                    var node = root
                    for (syllable in syllables) {
                        node = node.children.getOrPut(syllable) {
                            // Node ids are unique per node, while syllable ids are shared by every
                            // node carrying the same syllable.
                            Node(nextId++, syllableIds.getOrPut(syllable) { syllableIds.size })
                        }
                        node.maximumRank = maxOf(node.maximumRank, word.effectiveRank)
                    }
                    // A Han word keeps abbreviation only when its parse has exactly one syllable
                    // per character.
                    node.words.add(
                        Word(
                            candidate,
                            word.abbreviatedAllowed && (!hanText || syllables.size == codePointCount),
                            syllables
                        )
                    )
                }
            }
        }
        freeze(root)
        this.syllableCount = syllableIds.size
        return root
    }

    /**
     * Children are frozen first because a parent's completions are built from each child's already
     * computed completions.
     */
    private fun freeze(node: Node) {
        for (child in node.children.values) {
            freeze(child)
        }
        node.words.sortWith(
            compareByDescending<Word> { it.effectiveRank }.thenBy { it.candidate.text }
        )
        val firstWord = node.words.firstOrNull()
        val rank = firstWord?.effectiveRank ?: 0
        for (word in node.words) {
            // Strong when the word has two or more code points, or its rank is at least one
            // twentieth of the node's top rank: with a top rank of 1000, a rank of 50 qualifies
            // and 49 does not.
            word.strongExact =
                word.candidate.text.codePointCount(0, word.candidate.text.length) >= 2 ||
                        word.effectiveRank.toLong() * 20L >= rank.toLong()
        }
        for (word in node.words.filter {
            it.evidence.hanCharacters >= 2 && it.evidence.canonicalValid
        }) {
            // A word inserted under several parses is added once per node it reaches.
            wholeWordInventory.getOrPut(word.candidate.pinyin) { mutableListOf() }.add(word)
        }

        // Direct child words and the child's own completions, each prefixed with the child's
        // syllable, are sorted by rank then text. Duplicate texts keep their highest-ranked entry,
        // and at most maxCompletionsPerNode are kept for each remaining-syllable length.
        node.completions = node.children
            .flatMap { (syllable, child) ->
                val direct = child.words.filter { it.abbreviatedAllowed }.map {
                    Completion(it, listOf(syllable))
                }
                val continuations = child.completions.map {
                    Completion(it.word, listOf(syllable) + it.remaining)
                }
                direct + continuations
            }.sortedWith(
                compareByDescending<Completion> { it.word.effectiveRank }.thenBy { it.word.candidate.text }
            )
            .distinctBy { it.word.candidate.text }
            .groupBy { it.remaining.size }
            .flatMap { (_, groupedCompletions) ->
                groupedCompletions.take(
                    config.maxCompletionsPerNode
                )
            }

        // Groups children by the first letter of their syllable, with each group ordered by the
        // highest rank found beneath it.
        node.branches = node.children.entries
            .sortedWith(
                compareByDescending<Map.Entry<String, Node>> { it.value.maximumRank }.thenBy { it.key }
            )
            .map { it.key to it.value }
            .groupBy { it.first[0] }

        // After this step, descendants are reachable only through branches.
        node.children.clear()
    }

    private fun syllableParses(spelling: String, count: Int): List<List<String>> =
        solve(spelling, mutableMapOf(), 0, count)

    private fun solve(
        spelling: String,
        memo: MutableMap<Pair<Int, Int>, List<List<String>>>,
        start: Int,
        remaining: Int
    ): List<List<String>> {
        // A parse succeeds only when the syllable budget and the spelling run out together; the
        // single empty list lets callers prepend syllables.
        if (remaining == 0) {
            return if (start == spelling.length) listOf(emptyList()) else emptyList()
        }
        if (start >= spelling.length) return emptyList()

        // Memo entries are keyed by start offset and remaining syllable count and are valid only
        // for one spelling.
        return memo.getOrPut(start to remaining) {
            PinyinSyllableParser.syllablesStartingAt(spelling, start).flatMap { syllable ->
                solve(spelling, memo, start + syllable.length, remaining - 1).map { listOf(syllable) + it }
            }
        }
    }

    /**
     * Insertion-ordered map that drops its oldest entry once size exceeds capacity.
     */
    private class Bounded<K, V>(
        private val capacity: Int
    ) : LinkedHashMap<K, V>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean =
            size > capacity
    }
}
