/*
 * Declares the Room queries over the history, snippets, vocabulary and styles tables. Reads return
 * the newest rows first. Writes are upserts that replace any row with the same id, targeted
 * updates, or deletes of one id or a whole table. History can be observed as a Flow or read once
 * with the same limit.
 */
package com.pelvavex.xiangdu.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface XiangduDao {
    /**
     * The Flow runs the query again after each change to history, so collectors always get at most
     * limit rows, 100 by default.
     */
    @Query("SELECT * FROM history ORDER BY createdAtEpochMillis DESC LIMIT :limit")
    fun observeHistory(limit: Int = 100): Flow<List<HistoryEntity>>

    @Query("SELECT * FROM history ORDER BY createdAtEpochMillis DESC LIMIT :limit")
    suspend fun history(limit: Int = 100): List<HistoryEntity>

    /**
     * Returns null when history is empty.
     */
    @Query("SELECT * FROM history ORDER BY createdAtEpochMillis DESC LIMIT 1")
    suspend fun latestHistory(): HistoryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertHistory(value: HistoryEntity)

    /**
     * Only the stored text changes; an unknown id updates no rows and raises no error.
     */
    @Query("UPDATE history SET encryptedFinalText = :encryptedText WHERE id = :id")
    suspend fun updateHistoryText(id: String, encryptedText: String)

    @Query("DELETE FROM history WHERE id = :id")
    suspend fun deleteHistory(id: String)

    @Query("DELETE FROM history")
    suspend fun clearHistory()

    @Query("SELECT * FROM snippets ORDER BY updatedAtEpochMillis DESC")
    suspend fun snippets(): List<SnippetEntity>

    /**
     * SQLite stores the Boolean as 1 or 0, which is why the filter compares with 1.
     */
    @Query("SELECT * FROM snippets WHERE keyboardEnabled = 1 ORDER BY updatedAtEpochMillis DESC")
    suspend fun keyboardSnippets(): List<SnippetEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSnippet(value: SnippetEntity)

    /**
     * Also sets updatedAt, which moves the snippet within both snippet orderings.
     */
    @Query("UPDATE snippets SET keyboardEnabled = :enabled, updatedAtEpochMillis = :updatedAt WHERE id = :id")
    suspend fun setSnippetKeyboardEnabled(id: String, enabled: Boolean, updatedAt: Long)

    @Query("DELETE FROM snippets WHERE id = :id")
    suspend fun deleteSnippet(id: String)

    @Query("DELETE FROM snippets")
    suspend fun clearSnippets()

    @Query("SELECT * FROM vocabulary ORDER BY createdAtEpochMillis DESC")
    suspend fun vocabulary(): List<VocabularyEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertVocabulary(value: VocabularyEntity)

    @Query("DELETE FROM vocabulary WHERE id = :id")
    suspend fun deleteVocabulary(id: String)

    @Query("DELETE FROM vocabulary")
    suspend fun clearVocabulary()

    /**
     * Returns null when no style is selected; LIMIT 1 means only one row comes back.
     */
    @Query("SELECT * FROM styles WHERE isSelected = 1 LIMIT 1")
    suspend fun selectedStyle(): StyleEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertStyle(value: StyleEntity)

    @Query("DELETE FROM styles")
    suspend fun clearStyles()
}
