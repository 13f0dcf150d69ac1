/*
 * Learns from explicitly committed pinyin candidates for one composition at a time. Each explicit,
 * eligible commit is accepted as its own key straight away. After startComposition, exact full or
 * jianpin pieces are collected until a complete commit joins them into one key and observes it
 * under the generation captured at start. A non-explicit commit, lost eligibility, a generation
 * change, an inexact reading or more than 8 syllables discards the pieces. Every commit records
 * before and after snapshots so undoLastCommit can revert that commit once.
 */
package com.pelvavex.xiangdu.keyboard

import java.util.UUID

/**
 * Tracks explicit candidate commits within a composition. Pieces are learned together as one
 * key only when the composition completes under the learning generation it started with.
 */
internal class PinyinCommitLearning(
    private val learning: PinyinPersonalization,
    private val eligible: () -> Boolean,
    private val newId: () -> String = { UUID.randomUUID().toString() }
) : PinyinCommitObserver {
    private var compositionId: String? = null
    private var generation = -1L
    private val pieces = mutableListOf<PinyinLearningKey>()
    private val observed = linkedSetOf<String>()
    // Snapshots from before and after the latest candidateCommitted call; cleared on first use, so
    // each commit can be undone only once.
    private var lastUndo: Pair<PinyinLearningSnapshot, PinyinLearningSnapshot>? = null

    override fun undoLastCommit(): Boolean {
        val undo = lastUndo ?: return false
        lastUndo = null
        return learning.undo(undo.first, undo.second)
    }

    override fun startComposition() {
        interruptComposition()
        // When not eligible the composition stays unset, so later commits are still accepted
        // singly but never grouped.
        if (eligible()) {
            compositionId = newId()
            generation = learning.snapshot.generation
        }
    }

    override fun interruptComposition() {
        compositionId = null
        generation = -1L
        pieces.clear()
        observed.clear()
    }

    override fun candidateCommitted(
        candidate: PinyinCandidate,
        explicit: Boolean,
        complete: Boolean
    ) {
        val before = learning.snapshot
        try {
            val id = compositionId
            // Without an active composition the current generation is used, so the generation
            // check below cannot fail.
            val compositionGeneration = if (generation >= 0) {
                generation
            } else {
                learning.snapshot.generation
            }
            if (!explicit || !eligible() || compositionGeneration != learning.snapshot.generation) {
                interruptComposition()
                return
            }
            val key = PinyinLearningKey.from(candidate)
            // Single-key learning happens before the composition check, so it applies even when no
            // composition is open.
            key?.let { learning.accept(it, compositionGeneration) }
            if (id == null) {
                return
            }
            // Only exact full or jianpin readings may join a composition.
            if (key == null || candidate.decodePath.isEmpty() || candidate.decodePath.any {
                    it.typoCount != 0 ||
                        it.fuzzyCount != 0 ||
                        it.completion != null ||
                        it.uncertainReading ||
                        it.syllables.any { edge ->
                            edge.type != PinyinEdgeType.FULL &&
                                edge.type != PinyinEdgeType.JIANPIN
                        }
                }
            ) {
                interruptComposition()
                return
            }
            pieces += key
            // Example: three 3-syllable pieces give 9, which exceeds the limit and drops the whole
            // composition.
            val syllableCount = pieces.sumOf { it.syllables.size }
            if (syllableCount > 8) {
                interruptComposition()
                return
            }
            if (complete) {
                val wholePiece = PinyinLearningKey(
                    pieces.joinToString("") { it.text },
                    pieces.flatMap { it.syllables }
                )
                if (observed.add(wholePiece.stableKey)) {
                    learning.observe(wholePiece, id, generation)
                }
                interruptComposition()
            }
        } finally {
            // Runs on every return path, including early interrupts, so the undo pair always
            // matches this call.
            lastUndo = before to learning.snapshot
        }
    }
}
