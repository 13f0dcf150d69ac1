/*
 * Turns a nine-key digit string into ranked Chinese candidates. The constructor filters the
 * supplied lexicon into Reading objects, indexes them by nine-key code and by initials, and
 * records two-character pair scores; learned phrases get their own cached Index. lookup builds a
 * lattice in which pathsAt[i] holds scored Paths covering the first i digits, extends it with
 * full-code Matches, and collects whole-span, initials-only, trailing-completion and prefix
 * candidates. It then ranks each group with learning boosts and interleaves them into visible and
 * browsable lists plus first-syllable spelling options. The digit '1' is stripped from the decoded
 * digits and kept only as a syllable boundary, and isCurrent is polled so stale lookups return
 * null.
 */
package com.pelvavex.xiangdu.keyboard

/**
 * Decodes nine-key digit input into pinyin candidates from bundled and learned phrase readings:
 * whole-input matches, segmented paths, initials-only matches, completions of a trailing partial
 * syllable, and prefix paths.
 */
class NineKeyPinyinDecoder(
    private val config: PinyinDecodeConfig,
    words: ((PinyinCandidate, List<String>, Double) -> Unit) -> Unit,
) {
    /**
     * Cache of the Index built from the last learning snapshot, reused while its generation and
     * revision stay the same; lookup clears it when the snapshot has no phrases.
     */
    private var learned: LearnedIndex? = null
    /**
     * Highest population score per ordered character pair from certain two-character words, keyed
     * by characterPair; boundaryEvidence reads it to judge word boundaries.
     */
    private val pairScores = mutableMapOf<Long, Double>()
    private val bundled: Index
    /**
     * Maps each nine-key code to every syllable that encodes to it, so one digit string can stand
     * for several syllables.
     */
    private val syllables: Map<String, List<String>>

    init {
        val readings = mutableListOf<Reading>()
        // Keeps only Han words whose parsed syllables number one per code point and spell the
        // stored pinyin exactly; other entries are dropped silently.
        words { word, parsed, populationLog ->
            if (
                isHanText(word.text) &&
                parsed.isNotEmpty() &&
                parsed.size == word.text.codePointCount(0, word.text.length) &&
                parsed.joinToString("") == word.pinyin
            ) {
                val reading = Reading(word, parsed, populationLog)
                readings += reading
                if (parsed.size == 2 && !word.uncertainReading) {
                    val key = characterPair(reading.firstCharacter, reading.lastCharacter)
                    // Duplicate pairs keep the larger score, and pairs with no entry read as 0.0
                    // later.
                    pairScores[key] = maxOf(pairScores[key] ?: 0.0, populationLog)
                }
            }
        }
        bundled = Index(readings)
        syllables = buildMap<String, MutableList<String>> {
            PinyinSyllableParser.allSyllables().forEach { getOrPut(NineKeyPad.encode(it)) { mutableListOf() } += it }
        }
    }

    /**
     * Stable sorts keep insertion order among paths of equal score.
     */
    private val pathOrder: Comparator<Path> = compareByDescending<Path> { it.score }
    /**
     * Score first, then text and pinyin as tie-breakers so rankings stay deterministic; rank also
     * sorts with this.
     */
    private val order: Comparator<PinyinCandidate> = compareByDescending<PinyinCandidate> { it.score }
        .thenBy { it.text }
        .thenBy { it.pinyin }

    /**
     * Returns null whenever isCurrent turns false, so a caller can drop superseded queries; empty
     * input yields an empty lookup and overlong or non-nine-key input is flagged invalid.
     */
    fun lookup(query: NineKeyQuery, learning: PinyinPersonalization?, isCurrent: () -> Boolean): PinyinLookup? {
        if (!isCurrent()) return null
        val raw = query.raw
        if (raw.isEmpty()) return PinyinLookup(raw, raw)
        if (raw.length > config.maxQueryChars || !NineKeyPad.isValid(raw)) return PinyinLookup(raw, raw, invalidInput = true)

        val input = Input(query)
        val snapshot = learning?.snapshot
        // An empty phrase set drops the learned cache so only the bundled Index is searched.
        val learnedIndex = if (snapshot != null && snapshot.phrases.isNotEmpty()) {
            learnedIndex(snapshot)
        } else {
            learned = null
            null
        }
        val phraseIndexes = listOfNotNull(bundled, learnedIndex)
        val length = input.digits.length
        // The longest code among the indexes bounds how far a span may reach from each start.
        val maximumReading = phraseIndexes.maxOf(Index::maxLength)
        // pathsAt[i] holds paths covering digits 0 until i; slot 0 starts with the empty path so
        // first words can begin there.
        val pathsAt = Array(length + 1) { mutableListOf<Path>() }
        pathsAt[0] += Path()
        val wholeMatches = mutableListOf<Match>()
        val partials = mutableListOf<Path>()

        for (start in 0 until length) {
            if (!isCurrent()) return null
            if (pathsAt[start].isEmpty()) continue
            // Only a diverse subset of the paths at start is extended, keeping the lattice from
            // growing multiplicatively.
            val startPaths = pathsAt[start].diversePaths(config.maxPathsPerTier)
            val longest = minOf(length, start + maximumReading)
            for (end in start + 1..longest) {
                if (!isCurrent()) return null
                val code = input.digits.substring(start, end)
                // A span over all digits becomes a whole-word candidate instead of a lattice edge,
                // and may keep up to MAX_BROWSABLE matches.
                val whole = start == 0 && end == length
                val edgeLimit = if (whole) MAX_BROWSABLE else config.maxCandidatesPerSpan
                // Each index lists readings best-first, so take keeps the strongest matches;
                // takeWhile stops early on cancellation.
                val matches = phraseIndexes.asSequence()
                    .flatMap { it.full[code].orEmpty().asSequence() }
                    .takeWhile { isCurrent() }
                    .mapNotNull { input.matchFull(it, start) }
                    .take(edgeLimit)
                    .toList()
                if (whole) wholeMatches += matches
                else if (matches.isNotEmpty()) appendPaths(startPaths, pathsAt[end], matches)
            }

            val partialMatches = input.partialFinal(start)
                .take(config.maxCandidatesPerSpan)
                .toList()
            if (partialMatches.isNotEmpty()) {
                // Completions extend only the best path at start, since appendPaths keeps every
                // later slot sorted by score.
                partials += partialMatches.map { pathsAt[start].first().append(it) }
            }
        }

        val whole = wholeMatches.map { Path().append(it).candidate(input, WHOLE) }
        // Paths reaching the end always have two or more matches, because the full-span case never
        // feeds the lattice.
        val rawWhole = pathsAt[length].map { it.candidate(input, JOINED) }
        val joinableSpans = phraseIndexes.flatMap { input.matchInitials(it) }
        val joinable = joinableSpans.map { Path().append(it).candidate(input, ABBREVIATED) }
        if (!isCurrent()) return null
        // Intermediate slots supply up to three prefix candidates each; slot 0 and the full-length
        // slot are skipped.
        val partial = pathsAt.drop(1).dropLast(1).flatMap { paths ->
            paths.take(3).map { it.candidate(input, PREFIX) }
        }
        val wholeRanking = rank(whole, learning, snapshot)
        val rawWholeRanking = rank(rawWhole, learning, snapshot)
        // Dictionary whole-word matches stay ahead of joined multi-word paths regardless of score.
        val wholeRanked = wholeRanking + rawWholeRanking
        val joinableRanked = diversifyInitials(raw, rank(joinable, learning, snapshot))
        val partialRanked = rank(partials.map { it.candidate(input, COMPLETION) }, learning, snapshot)
        // Longer consumed prefixes come first, then the usual score order.
        val stableRaw = partial.sortedWith(compareByDescending<PinyinCandidate> { it.consumedRawEnd }.then(order))
        // With maxVisibleCandidates 9, four or more digits and a multi-syllable whole word, five
        // whole-word slots are reserved; otherwise two.
        val strongWholeLimit = if (
            length > 3 && whole.any { it.decodePath.single().syllables.size > 1 }
        ) {
            (config.maxVisibleCandidates - 4).coerceAtLeast(1)
        } else {
            2
        }
        // Four abbreviation slots follow the reserved whole-word ones; the overflow of both groups
        // comes after as backfill.
        val reserved = wholeRanked.take(strongWholeLimit) + joinableRanked.take(4)
        val backfill = wholeRanked.drop(strongWholeLimit) + joinableRanked.drop(4)
        val browsable = reserved + backfill
        val supported = browsable.take((config.maxVisibleCandidates - 4).coerceAtLeast(1)) + stableRaw.take(2)
        // Example with 9 visible: five browsable, two prefixes and two completions fill the first
        // page when all are distinct; later repeats of the same text and end are dropped.
        val ranked = (supported + partialRanked.take(2) + browsable + partialRanked + stableRaw)
            .distinctBy { it.text to it.consumedRawEnd }
            .take(MAX_BROWSABLE)
        val spellings = spellingOptions(input, wholeRanked + joinableRanked + partialRanked)
        return PinyinLookup(
            input = raw,
            normalizedInput = raw,
            decodedCandidates = ranked.take(config.maxVisibleCandidates),
            wholeWordCandidates = ranked.drop(config.maxVisibleCandidates),
            nineKeySpellings = spellings,
            nineKeySpelling = query.spelling,
        )
    }

    /**
     * Succeeds only if no syllable's digits straddle a '1' separator and the first syllable agrees
     * with any chosen spelling; the index key already equals the span code, so position ends at
     * the span end.
     */
    private fun Input.matchFull(reading: Reading, start: Int): Match? {
        var position = start
        var syllableIndex = 0
        val mapped = ArrayList<PinyinSyllableMapping>(reading.syllables.size)
        reading.codes.forEach { code ->
            val end = position + code.length
            val syllable = reading.syllables[syllableIndex]
            if (crossesBoundary(position, end) || !firstMatches(syllable, position, end)) return null
            mapped += mapping(position, end, syllable, PinyinEdgeType.FULL)
            position = end
            syllableIndex++
        }
        return Match(reading, start, position, mapped, PinyinEdgeType.FULL)
    }

    /**
     * Offers single-syllable bundled words whose code extends the trailing digits, only for up to
     * five trailing digits with no separator inside and no trailing '1'.
     */
    private fun Input.partialFinal(start: Int): Sequence<Match> {
        val code = digits.substring(start)
        val end = digits.length
        if (code.length > 5 || crossesBoundary(start, end) || query.raw.endsWith('1')) return emptySequence()
        // Up to two readings per longer code are kept, then all are ordered by score and text;
        // each mapping covers only the digits actually typed.
        return syllables.asSequence()
            .filter { (prefix, _) -> prefix.length > code.length && prefix.startsWith(code) }
            .flatMap { (prefix, reachable) ->
                bundled.full[prefix].orEmpty().asSequence()
                    .filter { reading ->
                        val syllable = reading.syllables.singleOrNull() ?: return@filter false
                        syllable in reachable && firstMatches(syllable, start, end)
                    }
                    .take(2)
            }
            .sortedWith(compareByDescending<Reading> { it.score }.thenBy { it.word.text })
            .map { reading ->
                Match(
                    reading,
                    start,
                    end,
                    listOf(mapping(start, end, reading.syllables.single(), PinyinEdgeType.PARTIAL)),
                    PinyinEdgeType.PARTIAL,
                )
            }
    }

    // Splits the digits into one span per syllable initial; a 2, 7 or 9 followed by 4 may also
    // form a two-digit span for the ch, sh and zh digraphs.
    private fun Input.matchInitials(index: Index): List<Match> {
        val length = digits.length
        // Needs at least two digits and at most two digits per allowed syllable, since a digraph
        // span takes two.
        if (length < 2 || length > config.maxJianpinSyllables * 2) return emptyList()
        val prefix = StringBuilder()
        val spans = ArrayList<IntRange>()
        val matches = ArrayList<Match>()

        // Depth-first search over splits: prefix holds one initial digit per span and spans the
        // matching digit ranges, both undone on return.
        fun visit(start: Int) {
            if (start == length) {
                // A two-digit span needs a digraph syllable and the first span must honour a
                // chosen spelling; spans and syllables line up because the initials key length
                // equals the syllable count.
                index.initials[prefix.toString()].orEmpty().asSequence().mapNotNull { reading ->
                    val mappings = ArrayList<PinyinSyllableMapping>(spans.size)
                    spans.forEachIndexed { syllableIndex, span ->
                        val syllable = reading.syllables[syllableIndex]
                        if (
                            (span.count() == 2 && !syllable.isDigraph()) ||
                            !firstMatches(syllable, span.first, span.last + 1)
                        ) {
                            return@mapNotNull null
                        }
                        mappings += mapping(span.first, span.last + 1, syllable, PinyinEdgeType.JIANPIN)
                    }
                    Match(reading, 0, length, mappings, PinyinEdgeType.JIANPIN)
                }.take(config.maxVisibleCandidates).forEach(matches::add)
                return
            }
            // Caps the number of spans at maxJianpinSyllables.
            if (prefix.length >= config.maxJianpinSyllables) return
            prefix.append(digits[start])
            // Prunes splits whose initials begin no indexed key.
            if (prefix.toString() in index.initialPrefixes) {
                val optionalSyllableSign = start + 1 < length && digits[start + 1] == '4'
                val widths = if (optionalSyllableSign && digits[start] in "279" && !crossesBoundary(start, start + 2)) {
                    // The two-digit span is tried first. Trace for 944: the width-2 branch looks
                    // up 94 with spans 0..1 and 2, the width-1 branch looks up 944 with three
                    // one-digit spans.
                    2 downTo 1
                } else {
                    1..1
                }
                for (width in widths) {
                    val end = start + width
                    val span = start until end
                    spans += span
                    visit(end)
                    spans.removeAt(spans.lastIndex)
                }
            }
            prefix.setLength(prefix.length - 1)
        }

        visit(0)
        // Matches from all splits are merged and ordered by reading score.
        return matches.sortedByDescending { it.score }.take(MAX_BROWSABLE)
    }

    private fun appendPaths(source: List<Path>, target: MutableList<Path>, matches: List<Match>) {
        // Every source path is extended by every match, then the slot is re-sorted and trimmed.
        source.forEach { path -> matches.forEach { target += path.append(it) } }
        target.sortWith(pathOrder)
        if (target.size > config.maxPathsPerPosition) {
            val selected = target.diversePaths(config.maxPathsPerPosition)
            target.clear()
            target += selected
        }
    }

    /**
     * Keeps the top half by score (at least one), then one path per new shape, then fills by score
     * up to limit; the result keeps list order. Path has no equals override, so the set compares
     * by identity.
     */
    private fun List<Path>.diversePaths(limit: Int): List<Path> {
        if (size <= limit) return this
        val selected = take((limit / 2).coerceAtLeast(1)).toHashSet()
        val shapes = selected.mapTo(hashSetOf(), ::shape)
        for (path in this) {
            if (selected.size == limit) break
            if (shapes.add(shape(path))) selected += path
        }
        for (path in this) {
            if (selected.size == limit) break
            selected += path
        }
        return filter { it in selected }
    }

    /**
     * Paths whose last word starts at the same digit with the same syllables share a shape, so
     * diversePaths favours different final segmentations.
     */
    private fun shape(path: Path): Pair<Int, List<String>> =
        path.matches.last().let { it.start to it.reading.syllables }

    // Scores of bundled two-character words that support attaching a single-character reading
    // to the preceding multi-character word.
    private fun boundaryEvidence(previous: Reading?, next: Reading): Double {
        // Applies only when the previous reading has two or more syllables and the next has
        // exactly one.
        if (previous == null || previous.beforeLastCharacter == null) return 0.0
        if (next.syllables.size != 1) return 0.0
        val fused = pairScores[characterPair(previous.lastCharacter, next.firstCharacter)] ?: 0.0
        val separate = pairScores[characterPair(previous.beforeLastCharacter, next.firstCharacter)] ?: 0.0
        // Example: a fused pair score of 10 gives 3.5; a separate pair score of 12 against a
        // previous score of 9 gives 2.4; the result is 3.5.
        return maxOf(fused * 0.35, (separate - previous.score).coerceAtLeast(0.0) * 0.8)
    }

    private inner class Path(
        val matches: List<Match> = emptyList(),
        val total: Double = 0.0,
        val syllableCount: Int = 0,
        val wordJoins: Int = 0,
        val singleCharacterWords: Int = 0,
        val contextTotal: Double = 0.0,
    ) {
        /**
         * Example with a two-syllable word scored 10 then a one-syllable word scored 6: 26 over 3
         * syllables is about 8.67, plus 1.5 times the word bonus for one join, minus three
         * penalties, plus half the context total.
         */
        val score = when (matches.size) {
            0 -> 0.0
            // A lone match scores its reading plus 1.0 and skips the join, boundary and context
            // terms.
            1 -> 1.0 + matches.single().score
            else ->
                total / syllableCount +
                    wordJoins * config.fullLexicalWordBonus * 1.5 -
                    ((matches.size - 1) * 2 + singleCharacterWords) * config.wordBoundaryPenalty +
                    contextTotal / matches.size
        }

        /**
         * Returns a new Path; only FULL matches add word joins (syllables minus one) and
         * single-character counts.
         */
        fun append(match: Match): Path {
            val syllablesAdded = match.reading.syllables.size
            val previous = matches.lastOrNull()?.reading
            return Path(
                matches = matches + match,
                total = total + match.score * syllablesAdded,
                syllableCount = syllableCount + syllablesAdded,
                wordJoins = wordJoins + if (match.type == PinyinEdgeType.FULL) syllablesAdded - 1 else 0,
                singleCharacterWords =
                    singleCharacterWords + if (match.type == PinyinEdgeType.FULL && syllablesAdded == 1) 1 else 0,
                contextTotal = contextTotal + boundaryEvidence(previous, match.reading),
            )
        }

        /**
         * rank takes the highest lexical rank among steps and consumedRawEnd the raw end of the
         * last step.
         */
        fun candidate(input: Input, confidence: Int): PinyinCandidate {
            val steps = matches.map { it.step(input) }
            return PinyinCandidate(
                text = steps.joinToString("") { it.text },
                pinyin = steps.joinToString("") { it.lexiconPinyin },
                rank = steps.maxOf { it.lexicalRank },
                consumedRawEnd = steps.last().rawEnd,
                score = score,
                decodePath = steps,
                confidenceGroup = confidence,
            )
        }
    }

    /** A lexicon word paired with the syllables of one of its readings. */
    private class Reading(val word: PinyinCandidate, val syllables: List<String>, val score: Double) {
        /**
         * Per-syllable nine-key codes; their first digits form the initials key used for
         * abbreviated matching.
         */
        val codes = syllables.map(NineKeyPad::encode)
        val initials = codes.joinToString("") { it.first().toString() }
        val firstCharacter = word.text.codePointAt(0)
        val lastCharacter = word.text.codePointBefore(word.text.length)
        /**
         * Present only for multi-syllable readings; bundled readings have one code point per
         * syllable, so this is the second-to-last character.
         */
        val beforeLastCharacter = if (syllables.size < 2) {
            null
        } else {
            word.text.codePointBefore(word.text.length - Character.charCount(lastCharacter))
        }
    }

    private data class Match(
        val reading: Reading,
        val start: Int,
        val end: Int,
        val mappings: List<PinyinSyllableMapping>,
        val type: PinyinEdgeType,
    ) {
        val score: Double get() = reading.score

        /**
         * Converts digit offsets to raw offsets so the step points into the typed string,
         * separators included.
         */
        fun step(input: Input): PinyinDecodeStep =
            reading.word.let { word ->
                PinyinDecodeStep(
                    input.rawOffset(start),
                    input.rawOffset(end),
                    type,
                    word.pinyin,
                    word.text,
                    word.rank,
                    mappings,
                    score,
                    phraseEntry = word.phraseEntry,
                    uncertainReading = word.uncertainReading,
                )
            }
    }

    private class Input(val query: NineKeyQuery) {
        /**
         * The digit '1' marks a syllable boundary and is removed from the decoded digits.
         */
        val digits = query.raw.filter { it != '1' }
        /**
         * Maps a digit count to the raw length consumed up to that point.
         */
        private val offsets = IntArray(digits.length + 1)
        /**
         * Marks digit counts that are followed by a '1'.
         */
        private val explicitAfter = BooleanArray(digits.length + 1)

        init {
            var raw = 0
            var consumedDigits = 0
            // Trace for 94126: digits are 9426, offsets are 0,1,3,4,5 and explicitAfter[2] is
            // true, so offset 2 includes the separator.
            query.raw.forEach { character ->
                raw++
                if (character == '1') explicitAfter[consumedDigits] = true else consumedDigits++
                offsets[consumedDigits] = raw
            }
        }

        fun rawOffset(digitOffset: Int) = offsets[digitOffset]

        /**
         * Drops a separator that ends the span, giving 2 rather than 3 for offset 2 in the 94126
         * example.
         */
        fun spellingEnd(digitOffset: Int) = rawOffset(digitOffset) - if (explicitAfter[digitOffset]) 1 else 0

        /**
         * Only interior positions are checked, so a separator exactly at either end is allowed.
         */
        fun crossesBoundary(start: Int, end: Int) = (start + 1 until end).any(explicitAfter::get)

        /**
         * Only a span starting at digit 0 is constrained, and only when the query carries a chosen
         * spelling whose syllable and end must both match.
         */
        fun firstMatches(syllable: String, start: Int, end: Int): Boolean {
            if (start == 0) {
                val selected = query.spelling
                if (selected != null && (selected.syllable != syllable || selected.rawEnd != spellingEnd(end))) {
                    return false
                }
            }
            return true
        }

        fun mapping(start: Int, end: Int, syllable: String, type: PinyinEdgeType) =
            PinyinSyllableMapping(rawOffset(start), rawOffset(end), syllable, type)
    }

    private class Index(readings: List<Reading>) {
        private val order = compareByDescending<Reading> { it.score }
            .thenBy { it.word.text }
            .thenBy { it.word.pinyin }
        /**
         * Readings keyed by their full concatenated code and sorted best-first.
         */
        val full = readings
            .groupBy { it.codes.joinToString("") }
            .mapValues { (_, values) -> values.sortedWith(order) }
        /**
         * Only certain readings of two or more syllables can be matched by initials.
         */
        val initials = readings.asSequence()
            .filter { it.syllables.size >= 2 && !it.word.uncertainReading }
            .groupBy { it.initials }
            .mapValues { (_, values) -> values.sortedWith(order) }
        /**
         * Every prefix of every initials key, letting matchInitials prune early.
         */
        val initialPrefixes = initials.keys.flatMapTo(hashSetOf()) { key ->
            (1..key.length).map { key.substring(0, it) }
        }
        /**
         * Zero for an empty index.
         */
        val maxLength = full.keys.maxOfOrNull(String::length) ?: 0
    }

    private data class LearnedIndex(val generation: Long, val revision: Long, val index: Index)

    /**
     * Rebuilt only when generation or revision changes. Learned scores are ln(acceptCount + 1) +
     * 8, so 0 accepts give 8.0 and 19 give about 11.0.
     */
    private fun learnedIndex(state: PinyinLearningSnapshot): Index {
        learned?.let {
            if (it.generation == state.generation && it.revision == state.revision) return it.index
        }
        val index = Index(
            state.phrases.values.map { phrase ->
                val key = phrase.key
                Reading(
                    word = PinyinCandidate(
                        text = key.text,
                        pinyin = key.fullPinyin,
                        rank = 0,
                    ),
                    syllables = key.syllables,
                    score = kotlin.math.ln(phrase.acceptCount + 1.0) + 8.0,
                )
            },
        )
        learned = LearnedIndex(state.generation, state.revision, index)
        return index
    }

    private fun rank(
        candidates: List<PinyinCandidate>,
        learning: PinyinPersonalization?,
        state: PinyinLearningSnapshot?,
    ): List<PinyinCandidate> {
        // Without any usage, preferences or phrases, candidates are only sorted.
        if (learning == null || state == null || state.usage.isEmpty() && state.preferred.isEmpty() && state.phrases.isEmpty()) {
            return candidates.sortedWith(order)
        }
        return candidates.map { candidate ->
            val key = PinyinLearningKey.from(candidate)
            if (key == null) {
                candidate
            } else {
                // Adds 0.65 of the learning boost and 16.0 when this key is the preferred one for
                // its full pinyin; candidates without a key keep their score.
                candidate.copy(
                    score = candidate.score +
                        learning.boost(key, state) * 0.65 +
                        if (state.preferred[key.fullPinyin] == key) 16.0 else 0.0,
                )
            }
        }.sortedWith(order)
    }

    /**
     * Letters kept per syllable equal its raw width minus a trailing '1': for zhang, span 94 gives
     * zh and 941 also gives zh.
     */
    private fun initialsOf(raw: String, candidate: PinyinCandidate): List<String> =
        candidate.decodePath.single().syllables.map { mapping ->
            val width = mapping.rawEnd - mapping.rawStart
            val explicitTerminator = if (raw[mapping.rawEnd - 1] == '1') 1 else 0
            mapping.syllable.take(width - explicitTerminator)
        }

    private fun diversifyInitials(raw: String, ranked: List<PinyinCandidate>): List<PinyinCandidate> {
        val annotated = ranked.map { it to initialsOf(raw, it) }
        // Stable sort that puts candidates with more two-letter initials first.
        val syllableSplits = annotated.sortedByDescending { it.second.count { part -> part.length == 2 } }
        val distinctReadings = syllableSplits.distinctBy { (_, initials) -> initials }
        // The first two distinct initial patterns and the two most digraph-rich candidates come
        // first, then the rest, deduplicated by text and end.
        return (distinctReadings.take(2) + syllableSplits.take(2) + distinctReadings.drop(2) + syllableSplits)
            .distinctBy { (candidate, _) -> candidate.text to candidate.consumedRawEnd }
            .map { (candidate, _) -> candidate }
    }

    private fun spellingOptions(input: Input, candidates: List<PinyinCandidate>): List<NineKeySpelling> {
        // First syllables of ranked candidates come first, with the end placed before any trailing
        // separator.
        val firsts = candidates.mapNotNull { it.decodePath.firstOrNull()?.syllables?.firstOrNull() }
            .map { mapping ->
                val width = mapping.rawEnd - mapping.rawStart
                val explicitTerminator = if (input.query.raw[mapping.rawEnd - 1] == '1') 1 else 0
                NineKeySpelling(mapping.syllable, mapping.rawStart + width - explicitTerminator)
            }
        // Then every syllable matching the first one to six digits, skipping widths that cross a
        // separator.
        val valid = (1..minOf(6, input.digits.length)).flatMap { width ->
            if (input.crossesBoundary(0, width)) return@flatMap emptyList<NineKeySpelling>()
            syllables[input.digits.substring(0, width)].orEmpty().map {
                NineKeySpelling(it, input.spellingEnd(width))
            }
        }
        return (firsts + valid).distinct().take(MAX_SPELLINGS)
    }

    /**
     * True for syllables of at least three letters beginning ch, sh or zh.
     */
    private fun String.isDigraph() = length > 2 && this[1] == 'h' && this[0] in "csz"

    /**
     * Unicode code points fit in 21 bits, so shifting the first by 21 keeps each ordered pair
     * distinct.
     */
    private fun characterPair(first: Int, second: Int): Long =
        (first.toLong() shl 21) or second.toLong()

    private companion object {
        // Confidence kinds passed to candidates.
        const val WHOLE = 0
        const val JOINED = 1
        const val ABBREVIATED = 2
        const val COMPLETION = 3
        const val PREFIX = 4

        // Caps whole-span matches per code, initials matches and the merged candidate list.
        const val MAX_BROWSABLE = 192
        // Caps the returned spelling options.
        const val MAX_SPELLINGS = 24
    }
}
