/*
 * Learns a user's pinyin choices by keeping one immutable snapshot of per-key usage counts,
 * pending phrase observations, learned phrases and explicit per-input preferences. Each mutating
 * call is synchronized, builds a new snapshot from the current one, rebuilds the lookup indexes
 * when the set of keys may have changed, then reports the result through a callback. Callers pass
 * the generation they read earlier, and accept and observe drop any call whose generation is
 * stale; forget, undo and reset all bump it. Lookups read the volatile snapshot and indexes
 * without locking. Until setBundledKeys is called, observe does nothing and matchingPhrases
 * returns nothing.
 */
package com.pelvavex.xiangdu.keyboard

import kotlin.math.ln
import kotlin.math.min
import kotlin.math.pow

/**
 * The clock supplies every timestamp and the age used in boost, and negative readings are clamped
 * to zero before storing. onChanged receives the new snapshot after each successful accept,
 * observe, prefer, forget or undo, but not after restore or reset.
 */
class PinyinPersonalization(
    private val clock: () -> Long = System::currentTimeMillis,
    private val onChanged: (PinyinLearningSnapshot) -> Unit = {},
) {
    // Lookups copy this into a local once, so a single query ranks against one consistent state
    // even if a writer swaps it midway.
    @Volatile
    var snapshot: PinyinLearningSnapshot = PinyinLearningSnapshot()
        private set

    // Null means the bundled dictionary is not loaded yet, which is different from an empty set:
    // observe and matchingPhrases bail out on null, while recalledKeys treats it as empty.
    @Volatile
    private var bundledKeys: Set<String>? = null
    // Derived only from the snapshot and replaced wholesale by rebuildIndex; fullIndex groups keys
    // by fullPinyin and initialIndex groups them by initials.
    @Volatile
    private var fullIndex: Map<String, List<PinyinLearningKey>> = emptyMap()
    @Volatile
    private var initialIndex: Map<String, List<PinyinLearningKey>> = emptyMap()

    @Synchronized
    fun setBundledKeys(keys: Set<String>) {
        bundledKeys = keys
    }

    @Synchronized
    fun restore(value: PinyinLearningSnapshot) {
        val generation = value.generation.coerceAtLeast(0L)
        val revision = value.revision.coerceAtLeast(0L)
        // A usage entry survives only if its map key equals its own stableKey, the key is valid,
        // it was accepted at least once and its timestamp is not negative.
        val usage = value.usage.filterKeys { key ->
            key == value.usage[key]?.key?.stableKey &&
                value.usage[key]?.key?.isValid() == true &&
                value.usage.getValue(key).acceptCount > 0L &&
                value.usage.getValue(key).lastUsedAt >= 0L
        }
        // Stamps with negative times or blank composition ids are dropped, the first stamp per
        // composition is kept, and at most the last three remain.
        val observations = value.observations.filterKeys { key ->
            key == value.observations[key]?.key?.stableKey &&
                validPhraseKey(value.observations.getValue(key).key)
        }.mapValues { (_, item) ->
            item.copy(stamps = item.stamps
                .filter { it.at >= 0L && it.compositionId.isNotBlank() }
                .distinctBy(PinyinObservationStamp::compositionId)
                .takeLast(OBSERVATION_THRESHOLD),
            )
        }
        // The count must reach OBSERVATION_THRESHOLD, matching the count that observe gives a
        // newly promoted phrase.
        val phrases = value.phrases.filterKeys { key ->
            key == value.phrases[key]?.key?.stableKey &&
                validPhraseKey(value.phrases.getValue(key).key) &&
                value.phrases.getValue(key).acceptCount >= OBSERVATION_THRESHOLD &&
                value.phrases.getValue(key).learnedAt >= 0L &&
                value.phrases.getValue(key).lastUsedAt >= 0L
        }
        // Preferences are capped at MAX_PHRASES by alphabetical order of the input, not by
        // recency.
        val preferred = value.preferred.filter { (key, item) ->
            validPreference(key, item)
        }.toSortedMap().entries.take(MAX_PHRASES).associate { it.key to it.value }
        // Fields not listed here are copied from the restored value unchanged, and the three maps
        // are trimmed to their caps.
        snapshot = value.copy(
            generation = generation,
            revision = revision,
            usage = boundUsage(usage),
            observations = boundObservations(observations),
            phrases = boundPhrases(phrases),
            preferred = preferred,
        )
        rebuildIndex()
    }

    @Synchronized
    fun accept(key: PinyinLearningKey, generation: Long) {
        // A key computed before a forget, undo or reset carries an older generation and is
        // ignored.
        if (!key.isValid() || generation != snapshot.generation) return
        val now = clock().coerceAtLeast(0L)
        val previous = snapshot.usage[key.stableKey]
        val usage = PinyinUsage(key, increment(previous?.acceptCount ?: 0L), now)
        // If the key is already a learned phrase, its recency and count are refreshed too, which
        // raises its boost.
        val phrases = snapshot.phrases[key.stableKey]?.let { phrase ->
            snapshot.phrases + (key.stableKey to phrase.copy(
                lastUsedAt = now,
                acceptCount = increment(phrase.acceptCount),
            ))
        } ?: snapshot.phrases
        snapshot = snapshot.copy(
            revision = snapshot.revision + 1L,
            usage = boundUsage(snapshot.usage + (key.stableKey to usage)),
            phrases = phrases,
        )
        // An existing usage key is already indexed, so only a first acceptance changes the key
        // set.
        if (previous == null) rebuildIndex()
        onChanged(snapshot)
    }

    @Synchronized
    fun observe(key: PinyinLearningKey, compositionId: String, generation: Long) {
        val dictionary = bundledKeys ?: return
        if (generation != snapshot.generation || !validPhraseKey(key) || compositionId.isBlank()) return
        // Words the dictionary already knows, and phrases already learned, are never observed.
        if (key.dictionaryKey in dictionary || snapshot.phrases.containsKey(key.stableKey)) return
        val now = clock().coerceAtLeast(0L)
        val previous = snapshot.observations[key.stableKey]
        // Stamps older than 30 days are discarded before counting; clock skew that puts a stamp in
        // the future counts as age zero.
        val kept = previous?.stamps.orEmpty().filter {
            (now - it.at).coerceAtLeast(0L) <= OBSERVATION_WINDOW_MS
        }
        // The same composition counts once, so repeat calls return without bumping the revision or
        // notifying.
        if (kept.any { it.compositionId == compositionId }) return
        // With two recent stamps kept, adding this one makes three, which reaches the threshold
        // and promotes the key.
        val next = (kept + PinyinObservationStamp(compositionId, now))
            .takeLast(OBSERVATION_THRESHOLD)
        // Enough distinct compositions turn the observation into a learned phrase.
        val promoted = next.size == OBSERVATION_THRESHOLD
        val observations = if (promoted) snapshot.observations - key.stableKey else snapshot.observations + (key.stableKey to PinyinObservation(key, next))
        snapshot = snapshot.copy(
            revision = snapshot.revision + 1L,
            observations = boundObservations(observations),
            phrases = if (!promoted) {
                snapshot.phrases
            } else {
                // The new phrase starts with acceptCount 3, so a later restore keeps it.
                boundPhrases(snapshot.phrases + (key.stableKey to LearnedPinyinPhrase(
                    key = key,
                    learnedAt = now,
                    lastUsedAt = now,
                    acceptCount = OBSERVATION_THRESHOLD.toLong(),
                )))
            },
        )
        if (promoted) rebuildIndex()
        onChanged(snapshot)
    }

    @Synchronized
    fun prefer(raw: String, key: PinyinLearningKey?) {
        // A null key clears the preference for this input, and any non-null key must pass
        // validPreference.
        val normalized = PinyinSyllableParser.normalize(raw)
        if (key != null && !validPreference(normalized, key)) return
        // Removing the old entry and re-adding it places the newest preference last; 999 existing
        // entries in iteration order are kept, plus the new one.
        val preferred = (snapshot.preferred - normalized).let { base ->
            if (key == null) base else (base.entries.toList().takeLast(MAX_PHRASES - 1)
                .associate { it.key to it.value }) + (normalized to key)
        }
        snapshot = snapshot.copy(revision = snapshot.revision + 1L, preferred = preferred)
        rebuildIndex()
        onChanged(snapshot)
    }

    @Synchronized
    fun forget(key: PinyinLearningKey) {
        // Entries are matched by text rather than stableKey, so every reading of the same text is
        // erased across all four maps.
        snapshot = snapshot.copy(
            generation = snapshot.generation + 1L,
            revision = snapshot.revision + 1L,
            usage = snapshot.usage.filterValues { it.key.text != key.text },
            observations = snapshot.observations.filterValues { it.key.text != key.text },
            phrases = snapshot.phrases.filterValues { it.key.text != key.text },
            preferred = snapshot.preferred.filterValues { it.text != key.text },
        )
        rebuildIndex()
        onChanged(snapshot)
    }

    @Synchronized
    fun undo(before: PinyinLearningSnapshot, after: PinyinLearningSnapshot): Boolean {
        // Any change since after was taken invalidates the undo. The restored state gets counters
        // above the current ones so generation and revision only grow.
        if (snapshot != after) return false
        snapshot = before.copy(
            generation = snapshot.generation + 1L,
            revision = snapshot.revision + 1L,
        )
        rebuildIndex()
        onChanged(snapshot)
        return true
    }

    // Keeps dictionary words, learned phrases and the preferred key. It ranks the preference
    // first, then by latest use, then boost, then stableKey, and returns at most eight.
    fun recalledKeys(raw: String): List<PinyinLearningKey> {
        val dictionary = bundledKeys.orEmpty()
        val current = snapshot
        return listOfNotNull(current.preferred[raw])
            .plus(indexedKeys(raw))
            .distinctBy(PinyinLearningKey::stableKey)
            .filter { key ->
                key.dictionaryKey in dictionary ||
                    current.phrases.containsKey(key.stableKey) ||
                    key == current.preferred[raw]
            }
            .sortedWith(
                compareByDescending<PinyinLearningKey> { it == current.preferred[raw] }
                    .thenByDescending { current.usage[it.stableKey]?.lastUsedAt ?: 0L }
                    .thenByDescending { boost(it, current) }
                    .thenBy(PinyinLearningKey::stableKey),
            )
            .take(8)
    }

    @Synchronized
    fun reset(enqueue: (PinyinLearningSnapshot) -> Unit) {
        // Everything learned is cleared, and the snapshot goes to enqueue instead of onChanged.
        snapshot = PinyinLearningSnapshot(
            generation = snapshot.generation + 1L,
            revision = snapshot.revision + 1L,
        )
        rebuildIndex()
        enqueue(snapshot)
    }

    // Example: 3 accepts give frequency ln4/ln4 = 1. After 7 days, longTerm is 0.5^(7/30) ≈ 0.85
    // and short is 0.5, totalling about 1.35. Frequency caps at 2 from 15 accepts, so the sum
    // never exceeds 3.
    fun boost(key: PinyinLearningKey, state: PinyinLearningSnapshot = snapshot): Double {
        // Usage data wins over phrase data; a key with neither scores 0.
        val usage = state.usage[key.stableKey] ?: state.phrases[key.stableKey]?.let {
            PinyinUsage(key, it.acceptCount, it.lastUsedAt)
        } ?: return 0.0
        val elapsed = (clock() - usage.lastUsedAt).coerceAtLeast(0L).toDouble() /
            DAY_MS
        val frequency = min(2.0, ln(usage.acceptCount.coerceAtLeast(0L) + 1.0) / ln(4.0))
        val longTerm = frequency * 0.5.pow(elapsed / 30.0)
        val short = 0.5.pow(elapsed / 7.0)
        return (longTerm + short).coerceIn(0.0, 3.0)
    }

    // Returns learned phrases absent from the bundled dictionary, ranked by boost, eight at most.
    fun matchingPhrases(raw: String): List<LearnedPinyinPhrase> {
        val state = snapshot
        val dictionary = bundledKeys ?: return emptyList()
        return indexedKeys(raw)
            .distinctBy(PinyinLearningKey::stableKey)
            .mapNotNull { state.phrases[it.stableKey] }
            .filter { it.key.dictionaryKey !in dictionary }
            .sortedWith(
                compareByDescending<LearnedPinyinPhrase> { boost(it.key, state) }
                    .thenBy { it.key.stableKey },
            )
            .take(8)
    }

    private fun rebuildIndex() {
        // On duplicate stableKeys the first occurrence wins, in the order phrases, usage,
        // preferred.
        val keys = snapshot.phrases.values.map(LearnedPinyinPhrase::key) +
            snapshot.usage.values.map(PinyinUsage::key) +
            snapshot.preferred.values
        val unique = keys.distinctBy(PinyinLearningKey::stableKey)
        fullIndex = unique.groupBy(PinyinLearningKey::fullPinyin)
        initialIndex = unique.groupBy(PinyinLearningKey::initials)
    }

    private fun indexedKeys(raw: String): List<PinyinLearningKey> =
        fullIndex[raw].orEmpty() + PinyinInitials.queryKeys(raw).flatMap { key -> initialIndex[key].orEmpty() }

    private fun boundUsage(values: Map<String, PinyinUsage>): Map<String, PinyinUsage> {
        // Over the cap, the most recently used entries are kept; ties go to the higher count, then
        // the lower stableKey.
        if (values.size <= MAX_USAGE) return values
        return values.values
            .sortedWith(
                compareByDescending<PinyinUsage> { it.lastUsedAt }
                    .thenByDescending { it.acceptCount }
                    .thenBy { it.key.stableKey },
            )
            .take(MAX_USAGE)
            .associateBy { it.key.stableKey }
    }

    private fun boundObservations(values: Map<String, PinyinObservation>): Map<String, PinyinObservation> {
        if (values.size <= MAX_OBSERVATIONS) return values
        // An observation is ranked by its newest stamp, and one with no stamps ranks as time 0.
        return values.values
            .sortedWith(
                compareByDescending<PinyinObservation> { item -> item.stamps.maxOfOrNull { it.at } ?: 0L }
                    .thenByDescending { it.stamps.size }
                    .thenBy { it.key.stableKey },
            )
            .take(MAX_OBSERVATIONS)
            .associateBy { it.key.stableKey }
    }

    private fun boundPhrases(values: Map<String, LearnedPinyinPhrase>): Map<String, LearnedPinyinPhrase> {
        // Same ranking as boundUsage, applied to learned phrases.
        if (values.size <= MAX_PHRASES) return values
        return values.values
            .sortedWith(
                compareByDescending<LearnedPinyinPhrase> { it.lastUsedAt }
                    .thenByDescending { it.acceptCount }
                    .thenBy { it.key.stableKey },
            )
            .take(MAX_PHRASES)
            .associateBy { it.key.stableKey }
    }

    companion object {
        const val DAY_MS = 86_400_000L
        /**
         * 30 days of 86,400,000 ms each.
         */
        const val OBSERVATION_WINDOW_MS = 2_592_000_000L
        /**
         * Distinct compositions needed to learn a phrase, and the number of stamps kept per
         * observation.
         */
        const val OBSERVATION_THRESHOLD = 3
        const val MAX_USER_PHRASE_INPUT = 8
        const val MAX_USAGE = 5000
        const val MAX_OBSERVATIONS = 2000
        const val MAX_PHRASES = 1000
        const val MAX_DISPLACEMENT = 3

        fun validPhraseKey(key: PinyinLearningKey): Boolean =
            key.isValid() && key.syllables.size in 2..8

        private fun validPreference(raw: String, key: PinyinLearningKey): Boolean =
            key.isValid() && raw.isNotEmpty() && raw.length <= 128 &&
                raw == PinyinSyllableParser.normalize(raw) &&
                raw.all { it in 'a'..'z' || it == '\'' }

        /**
         * Saturates at Long.MAX_VALUE instead of overflowing to negative.
         */
        private fun increment(value: Long): Long = if (value == Long.MAX_VALUE) value else value + 1L
    }
}
