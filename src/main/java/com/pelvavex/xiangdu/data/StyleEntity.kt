/*
 * Room row for the styles table; the DAO reads back one row whose isSelected is true.
 */
package com.pelvavex.xiangdu.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "styles")
data class StyleEntity(
    @PrimaryKey val id: String,
    val encryptedName: String,
    val category: String,
    val variant: String,
    val isSelected: Boolean,
)
