/*
 * Writes history, vocabulary, a snippet and a style choice through LocalContentRepository, then
 * checks the values read back through snapshot and keyboardSnippets. It then opens the same SQLite
 * file directly to check that no entered text appears in any column of the four tables. A second
 * test turns history off and checks that saveHistory then stores nothing. The in-memory keystore
 * is installed before each test, ahead of any repository work.
 */
package com.pelvavex.xiangdu.data

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.keystore.MemoryAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalContentRepositoryTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun keys() = MemoryAndroidKeyStore.install()

    @Test
    fun contentIsReadBackAndStoredEncrypted() = runBlocking {
        // A database of this test's own, in the file the app uses (the app-wide instance outlives a test).
        val repository = LocalContentRepository(context, Room.databaseBuilder(context, XiangduDatabase::class.java, "xiangdu-local.db").build())
        repository.saveHistory("明天上午十点开会")
        // The source is trimmed, so " xiang du " is kept as "xiang du", as the snapshot check
        // shows.
        assertTrue(repository.addVocabulary(" xiang du ", "响牍"))
        // A blank preferred form is refused with false and adds no entry.
        assertFalse(repository.addVocabulary("空", "   "))
        repository.addSnippet("  地址 ", "北京市海淀区", keyboardEnabled = true)
        repository.selectStyle("concise")
        // An unknown style id leaves "concise" selected.
        repository.selectStyle("unknown-style")

        val snapshot = repository.snapshot()
        assertEquals(listOf("明天上午十点开会"), snapshot.history.map { it.text })
        assertEquals(listOf("xiang du" to "响牍"), snapshot.vocabulary.map { it.source to it.preferred })
        assertEquals(listOf(Triple("地址", "北京市海淀区", true)), snapshot.snippets.map { Triple(it.title, it.body, it.keyboardEnabled) })
        assertEquals("concise", snapshot.selectedStyle.id)
        assertEquals(listOf("地址" to "北京市海淀区"), repository.keyboardSnippets())

        val stored = StringBuilder()
        // Opening the file read-only through SQLiteDatabase bypasses Room and the repository, so
        // each column is seen exactly as stored.
        SQLiteDatabase.openDatabase(context.getDatabasePath("xiangdu-local.db").path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            for (table in listOf("dictation_history", "vocabulary", "snippets", "styles")) {
                db.rawQuery("SELECT * FROM $table", null).use { rows ->
                    while (rows.moveToNext()) for (column in 0 until rows.columnCount) stored.append(rows.getString(column)).append('\n')
                }
            }
        }
        // With no rows read, the plaintext checks below would pass trivially.
        assertTrue(stored.isNotEmpty())
        for (plain in listOf("开会", "响牍", "xiang du", "北京市", "地址", "简洁")) {
            assertFalse("$plain stored as plain text", stored.contains(plain))
        }
    }

    @Test
    fun historyIsNotSavedWhileTurnedOff() = runBlocking {
        val repository = LocalContentRepository(context, Room.inMemoryDatabaseBuilder(context, XiangduDatabase::class.java).build())
        // History is switched off through the static setting on the context, not on the repository
        // instance.
        LocalContentRepository.setHistoryEnabled(context, false)
        repository.saveHistory("不保存")
        assertTrue(repository.snapshot().history.isEmpty())
    }
}
