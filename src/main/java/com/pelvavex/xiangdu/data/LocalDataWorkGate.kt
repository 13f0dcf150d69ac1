/*
 * Lets data operations run until a reset: operation registers the calling coroutine's Job while
 * its block runs, and reset refuses new operations, cancels and joins every registered Job, then
 * runs clear.
 */
package com.pelvavex.xiangdu.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll

class LocalDataWorkGate {
    private val lock = Any()
    /**
     * Counts nested operation calls per Job, so a Job stays registered until its outermost call
     * ends.
     */
    private val jobs = mutableMapOf<Job, Int>()

    @Volatile
    var resetting = false
        private set

    suspend fun <T> operation(block: suspend () -> T): T {
        currentCoroutineContext().ensureActive()
        val job = currentCoroutineContext().job
        synchronized(lock) {
            // Checked under the lock, so no Job registers after reset takes its snapshot.
            if (resetting) throw CancellationException("Local data is being cleared")
            jobs[job] = (jobs[job] ?: 0) + 1
        }
        try {
            return block()
        } finally {
            synchronized(lock) {
                val remaining = (jobs[job] ?: 1) - 1
                if (remaining == 0) jobs.remove(job) else jobs[job] = remaining
            }
        }
    }

    suspend fun reset(beforeJoin: suspend () -> Unit = {}, clear: suspend () -> Unit) {
        val running = synchronized(lock) {
            check(!resetting)
            resetting = true
            jobs.keys.toList()
        }
        try {
            beforeJoin()
            running.forEach { it.cancel(CancellationException("Local data cleared")) }
            running.joinAll()
            clear()
        } finally {
            // Cleared even when clear throws, so operations are admitted again.
            resetting = false
        }
    }
}
