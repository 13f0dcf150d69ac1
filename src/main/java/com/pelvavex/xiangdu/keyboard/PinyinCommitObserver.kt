/*
 * Callback contract for composition boundaries, candidate commits and undoing a commit.
 */
package com.pelvavex.xiangdu.keyboard

internal interface PinyinCommitObserver {
    fun undoLastCommit(): Boolean = false
    fun startComposition()
    fun interruptComposition()
    fun candidateCommitted(candidate: PinyinCandidate, explicit: Boolean, complete: Boolean)
}
