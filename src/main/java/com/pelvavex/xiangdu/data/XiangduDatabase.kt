/*
 * Declares the Room database over the four entity tables and keeps one shared instance, built on
 * the first call to get.
 */
package com.pelvavex.xiangdu.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [HistoryEntity::class, SnippetEntity::class, VocabularyEntity::class, StyleEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class XiangduDatabase : RoomDatabase() {
    abstract fun dao(): XiangduDao

    companion object {
        @Volatile
        private var instance: XiangduDatabase? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second check inside synchronized stops two threads from each building a database.
         */
        fun get(context: Context): XiangduDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                XiangduDatabase::class.java,
                "xiangdu-local.db",
            ).build().also { instance = it }
        }
    }
}
