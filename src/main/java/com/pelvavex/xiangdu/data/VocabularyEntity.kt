/*
 * Room row for the vocabulary table; persistVocabulary fills it, and the DAO lists rows newest
 * createdAtEpochMillis first.
 */
package com.pelvavex.xiangdu.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "vocabulary")
data class VocabularyEntity(
    @PrimaryKey val id: String,
    val encryptedSource: String,
    val encryptedPreferred: String,
    val createdAtEpochMillis: Long,
)
