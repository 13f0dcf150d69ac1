/*
 * Room row for the snippets table; the DAO filters on keyboardEnabled and sorts by
 * updatedAtEpochMillis.
 */
package com.pelvavex.xiangdu.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "snippets")
data class SnippetEntity(
    @PrimaryKey val id: String,
    val encryptedTitle: String,
    val encryptedBody: String,
    val keyboardEnabled: Boolean,
    val updatedAtEpochMillis: Long,
)
