/*
 * Keeps one process-wide learning store and one cached set of bundled lexicon keys, each built on
 * first request with double-checked locking over volatile fields. Both builders lock the same
 * object, so a first call to either waits for a concurrent first call to the other.
 */
package com.pelvavex.xiangdu.keyboard

import android.content.Context

internal object AndroidPinyinLearning {
    @Volatile
    private var instance: PinyinLearningStore? = null
    @Volatile
    private var membership: Set<String>? = null

    /**
     * The store gets the application context, so the cached instance does not keep the caller's
     * context alive.
     */
    fun get(context: Context): PinyinLearningStore {
        return instance ?: synchronized(this) {
            instance ?: PinyinLearningStore(
                persistence = EncryptedLearningFile(context.applicationContext),
            ).also { instance = it }
        }
    }

    fun bundledKeys(context: Context): Set<String> {
        return membership ?: synchronized(this) {
            membership ?: readBundledKeys(context).also { membership = it }
        }
    }

    private fun readBundledKeys(context: Context): Set<String> {
        return buildSet {
            listOf(
                "pinyin/basic_lexicon.tsv",
                "pinyin/phrase_lexicon.tsv",
                "pinyin/daily_lexicon.tsv",
            ).forEach { asset ->
                context.assets.open(asset).bufferedReader().useLines { lines ->
                    lines
                        .filter { it.isNotBlank() && !it.startsWith('#') }
                        .forEach { line ->
                            val parts = line.split('\t', limit = 4)
                            // Rows with fewer than three tab-separated fields are skipped, and
                            // limit 4 leaves any further tabs inside the fourth field.
                            if (parts.size >= 3) {
                                // Key: word and normalized pinyin joined by a NUL character.
                                add("${parts[1]}\u0000${PinyinSyllableParser.normalize(parts[0])}")
                            }
                        }
                }
            }
        }
    }
}
