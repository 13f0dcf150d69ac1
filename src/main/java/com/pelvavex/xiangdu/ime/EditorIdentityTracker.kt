/*
 * Tracks the active editor connection by object identity and advances a generation counter on each
 * real change, so callers keep the pair from bind and later ask isCurrent whether their work is
 * stale.
 */
package com.pelvavex.xiangdu.ime

class EditorIdentityTracker {
    private var connectionIdentity: Any? = null
    var generation: Long = 0
        private set

    /**
     * Starts a new generation unless the same connection is being restarted.
     */
    fun bind(connection: Any?, restarting: Boolean): Long {
        if (connection == null) return generation
        // A restart on the same object keeps the generation, while a new object or a fresh start
        // advances it, for example from 3 to 4.
        val sameSuggestionField = connectionIdentity === connection && restarting
        if (!sameSuggestionField) {
            generation++
            connectionIdentity = connection
        }
        return generation
    }

    fun finish() {
        if (connectionIdentity != null) generation++
        connectionIdentity = null
    }

    fun isCurrent(expectedGeneration: Long, expectedConnection: Any?): Boolean =
        expectedConnection != null &&
            generation == expectedGeneration &&
            connectionIdentity === expectedConnection

    fun isBoundTo(connection: Any?): Boolean =
        connection != null && connectionIdentity === connection
}
