/*
 * Implements XiangduDao over a Room database by running SQLite statements against four tables:
 * dictation_history, vocabulary, snippets and styles. Writes run through performSuspending inside
 * a write transaction. They use either one of the four insert adapters built in init, or a
 * statement that is prepared, bound by position, stepped once and closed in a finally block. Reads
 * run read-only without a transaction, look up columns by name and build one entity per row, while
 * observeHistory wraps the history query in a Flow that reruns when dictation_history changes.
 * Encrypted fields pass through as plain strings, and Booleans are written as 1 or 0 and read back
 * as true for any non-zero value.
 */
package com.pelvavex.xiangdu.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Every field is assigned once in init and never reassigned, so no state is carried from one call
 * to the next.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class XiangduDao_Impl(
  __db: RoomDatabase,
) : XiangduDao {
  /**
   * Database handle used for every connection, transaction and table-change notification.
   */
  private val __db: RoomDatabase

  /**
   * Each adapter pairs a fixed INSERT OR REPLACE statement with a bind function that fills its
   * placeholders from one entity, and is reused by the matching upsert method.
   */
  private val __insertAdapterOfHistoryEntity: EntityInsertAdapter<HistoryEntity>

  private val __insertAdapterOfVocabularyEntity: EntityInsertAdapter<VocabularyEntity>

  private val __insertAdapterOfSnippetEntity: EntityInsertAdapter<SnippetEntity>

  private val __insertAdapterOfStyleEntity: EntityInsertAdapter<StyleEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfHistoryEntity = object : EntityInsertAdapter<HistoryEntity>() {
      // OR REPLACE makes SQLite delete any existing row that clashes with the new one on a unique
      // or primary-key constraint before inserting, so upserting an entity that clashes with a
      // stored row overwrites that row instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `dictation_history` (`id`,`encryptedText`,`createdAtEpochMillis`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: HistoryEntity) {
        // Placeholder indexes are 1-based and follow the column list in the query, so reordering
        // either the columns or these binds would store values in the wrong columns.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.encryptedText)
        statement.bindLong(3, entity.createdAtEpochMillis)
      }
    }
    this.__insertAdapterOfVocabularyEntity = object : EntityInsertAdapter<VocabularyEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `vocabulary` (`id`,`encryptedSource`,`encryptedPreferred`,`createdAtEpochMillis`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: VocabularyEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.encryptedSource)
        statement.bindText(3, entity.encryptedPreferred)
        statement.bindLong(4, entity.createdAtEpochMillis)
      }
    }
    this.__insertAdapterOfSnippetEntity = object : EntityInsertAdapter<SnippetEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `snippets` (`id`,`encryptedTitle`,`encryptedBody`,`keyboardEnabled`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SnippetEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.encryptedTitle)
        statement.bindText(3, entity.encryptedBody)
        // SQLite has no Boolean type, so the flag is stored as the integer 1 or 0; the reads
        // further down turn it back with a non-zero test.
        val _tmp: Int = if (entity.keyboardEnabled) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        statement.bindLong(5, entity.updatedAtEpochMillis)
      }
    }
    this.__insertAdapterOfStyleEntity = object : EntityInsertAdapter<StyleEntity>() {
      // category and variant are bound exactly as given, with no transformation, next to the
      // already encrypted name.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `styles` (`id`,`encryptedName`,`category`,`variant`,`isSelected`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StyleEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.encryptedName)
        statement.bindText(3, entity.category)
        statement.bindText(4, entity.variant)
        val _tmp: Int = if (entity.isSelected) 1 else 0
        statement.bindLong(5, _tmp.toLong())
      }
    }
  }

  /**
   * The flags mean not read-only and in a transaction, so an exception thrown during the insert
   * rolls the write back instead of leaving it half applied.
   */
  public override suspend fun upsertHistory(`value`: HistoryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfHistoryEntity.insert(_connection, value)
  }

  public override suspend fun upsertVocabulary(`value`: VocabularyEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVocabularyEntity.insert(_connection, value)
  }

  public override suspend fun upsertSnippet(`value`: SnippetEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSnippetEntity.insert(_connection, value)
  }

  public override suspend fun upsertStyle(`value`: StyleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfStyleEntity.insert(_connection, value)
  }

  /**
   * Unlike history, this returns a cold Flow that runs the query when collected and runs it again
   * each time dictation_history is invalidated by a write through this database.
   */
  public override fun observeHistory(limit: Int): Flow<List<HistoryEntity>> {
    val _sql: String = "SELECT * FROM dictation_history ORDER BY createdAtEpochMillis DESC LIMIT ?"
    // The table list passed here decides which writes trigger a new emission; changes to other
    // tables never cause history to be re-queried.
    return createFlow(__db, false, arrayOf("dictation_history")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The limit caps the rows returned, newest first. For example, 20 yields at most the 20
        // latest entries and 0 yields an empty list, while SQLite treats a negative limit as no
        // limit.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Columns are found by name, not position, so SELECT * keeps working if the table's column
        // order changes, but a missing column throws instead of yielding a default.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEncryptedText: Int = getColumnIndexOrThrow(_stmt, "encryptedText")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _result: MutableList<HistoryEntity> = mutableListOf()
        // step returns false once the rows run out, so an empty table ends the loop at once and
        // yields an empty list instead of null.
        while (_stmt.step()) {
          val _item: HistoryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEncryptedText: String
          _tmpEncryptedText = _stmt.getText(_columnIndexOfEncryptedText)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          _item = HistoryEntity(_tmpId,_tmpEncryptedText,_tmpCreatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when reading a row throws.
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot version of observeHistory: same query and mapping, but it returns a single snapshot
   * instead of following later changes.
   */
  public override suspend fun history(limit: Int): List<HistoryEntity> {
    val _sql: String = "SELECT * FROM dictation_history ORDER BY createdAtEpochMillis DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEncryptedText: Int = getColumnIndexOrThrow(_stmt, "encryptedText")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _result: MutableList<HistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: HistoryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEncryptedText: String
          _tmpEncryptedText = _stmt.getText(_columnIndexOfEncryptedText)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          _item = HistoryEntity(_tmpId,_tmpEncryptedText,_tmpCreatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null when the table is empty. If two entries share the newest timestamp, SQLite does
   * not define which of them comes back.
   */
  public override suspend fun latestHistory(): HistoryEntity? {
    val _sql: String = "SELECT * FROM dictation_history ORDER BY createdAtEpochMillis DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEncryptedText: Int = getColumnIndexOrThrow(_stmt, "encryptedText")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _result: HistoryEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEncryptedText: String
          _tmpEncryptedText = _stmt.getText(_columnIndexOfEncryptedText)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          _result = HistoryEntity(_tmpId,_tmpEncryptedText,_tmpCreatedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No LIMIT here, so every vocabulary row is loaded into memory, newest first.
   */
  public override suspend fun vocabulary(): List<VocabularyEntity> {
    val _sql: String = "SELECT * FROM vocabulary ORDER BY createdAtEpochMillis DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEncryptedSource: Int = getColumnIndexOrThrow(_stmt, "encryptedSource")
        val _columnIndexOfEncryptedPreferred: Int = getColumnIndexOrThrow(_stmt, "encryptedPreferred")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _result: MutableList<VocabularyEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VocabularyEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEncryptedSource: String
          _tmpEncryptedSource = _stmt.getText(_columnIndexOfEncryptedSource)
          val _tmpEncryptedPreferred: String
          _tmpEncryptedPreferred = _stmt.getText(_columnIndexOfEncryptedPreferred)
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          _item = VocabularyEntity(_tmpId,_tmpEncryptedSource,_tmpEncryptedPreferred,_tmpCreatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every snippet whatever its keyboard flag, with the most recently updated first.
   */
  public override suspend fun snippets(): List<SnippetEntity> {
    val _sql: String = "SELECT * FROM snippets ORDER BY updatedAtEpochMillis DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEncryptedTitle: Int = getColumnIndexOrThrow(_stmt, "encryptedTitle")
        val _columnIndexOfEncryptedBody: Int = getColumnIndexOrThrow(_stmt, "encryptedBody")
        val _columnIndexOfKeyboardEnabled: Int = getColumnIndexOrThrow(_stmt, "keyboardEnabled")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: MutableList<SnippetEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SnippetEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEncryptedTitle: String
          _tmpEncryptedTitle = _stmt.getText(_columnIndexOfEncryptedTitle)
          val _tmpEncryptedBody: String
          _tmpEncryptedBody = _stmt.getText(_columnIndexOfEncryptedBody)
          val _tmpKeyboardEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfKeyboardEnabled).toInt()
          // Any non-zero stored value counts as true. For example, 1 and 2 both read as enabled
          // and only 0 reads as disabled.
          _tmpKeyboardEnabled = _tmp != 0
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item = SnippetEntity(_tmpId,_tmpEncryptedTitle,_tmpEncryptedBody,_tmpKeyboardEnabled,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun keyboardSnippets(): List<SnippetEntity> {
    // The filter matches the value 1 exactly. A stored 2 would read as enabled through snippets()
    // but be left out here, though every write in this class stores only 1 or 0.
    val _sql: String = "SELECT * FROM snippets WHERE keyboardEnabled = 1 ORDER BY updatedAtEpochMillis DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEncryptedTitle: Int = getColumnIndexOrThrow(_stmt, "encryptedTitle")
        val _columnIndexOfEncryptedBody: Int = getColumnIndexOrThrow(_stmt, "encryptedBody")
        val _columnIndexOfKeyboardEnabled: Int = getColumnIndexOrThrow(_stmt, "keyboardEnabled")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: MutableList<SnippetEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SnippetEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEncryptedTitle: String
          _tmpEncryptedTitle = _stmt.getText(_columnIndexOfEncryptedTitle)
          val _tmpEncryptedBody: String
          _tmpEncryptedBody = _stmt.getText(_columnIndexOfEncryptedBody)
          val _tmpKeyboardEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfKeyboardEnabled).toInt()
          _tmpKeyboardEnabled = _tmp != 0
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item = SnippetEntity(_tmpId,_tmpEncryptedTitle,_tmpEncryptedBody,_tmpKeyboardEnabled,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun selectedStyle(): StyleEntity? {
    // There is no ORDER BY, so if more than one row has isSelected set to 1, which of them is
    // returned is left to SQLite. The result is null when none is selected.
    val _sql: String = "SELECT * FROM styles WHERE isSelected = 1 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEncryptedName: Int = getColumnIndexOrThrow(_stmt, "encryptedName")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfVariant: Int = getColumnIndexOrThrow(_stmt, "variant")
        val _columnIndexOfIsSelected: Int = getColumnIndexOrThrow(_stmt, "isSelected")
        val _result: StyleEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEncryptedName: String
          _tmpEncryptedName = _stmt.getText(_columnIndexOfEncryptedName)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpVariant: String
          _tmpVariant = _stmt.getText(_columnIndexOfVariant)
          val _tmpIsSelected: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsSelected).toInt()
          _tmpIsSelected = _tmp != 0
          _result = StyleEntity(_tmpId,_tmpEncryptedName,_tmpCategory,_tmpVariant,_tmpIsSelected)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting an id that matches no row changes nothing and raises no error.
   */
  public override suspend fun deleteHistory(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM dictation_history WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Only the text changes. createdAtEpochMillis stays as it was, so the entry keeps its place in
   * the newest-first history order.
   */
  public override suspend fun updateHistoryText(id: String, encryptedText: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE dictation_history SET encryptedText = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, encryptedText)
      // The index must follow the order of the placeholders in the SQL: the new text fills the
      // first one and the id fills the second, inside WHERE.
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteVocabulary(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM vocabulary WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteSnippet(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM snippets WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets the flag and the timestamp in one statement, so toggling also reorders the snippet. For
   * example, if updatedAt is newer than every stored value, the snippet moves to the top of
   * snippets() and keyboardSnippets().
   */
  public override suspend fun setSnippetKeyboardEnabled(
    id: String,
    enabled: Boolean,
    updatedAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE snippets SET keyboardEnabled = ?, updatedAtEpochMillis = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Same 1 or 0 encoding as the insert adapter, which the exact "= 1" filter in
      // keyboardSnippets depends on.
      val _tmp: Int = if (enabled) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every history row and raises no error on an empty table; active observeHistory
   * collectors then get an empty list.
   */
  public override suspend fun clearHistory(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM dictation_history"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun clearVocabulary(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM vocabulary"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun clearSnippets(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM snippets"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removing all styles also removes any selection, so selectedStyle returns null until a style is
   * upserted again.
   */
  public override suspend fun clearStyles(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM styles"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * The list is empty because every field maps straight to a SQLite text or integer column, with
     * Booleans handled inline as 1 or 0, so no type converter classes are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
