/*
 * Defines the Room database behind four tables (dictation_history, vocabulary, snippets and
 * styles) and hands out one DAO that is built on first use. When Room opens the file it uses the
 * delegate from createOpenDelegate. On a fresh file the delegate creates the tables and records
 * the identity hash in room_master_table. It drops FTS sync triggers before migrations, starts
 * invalidation tracking on each open, and checks every live table against its expected shape. The
 * delegate, the invalidation tracker and clearAllTables each name the same four tables, so adding
 * or renaming a table means changing all of those lists together.
 */
package com.pelvavex.xiangdu.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
class XiangduDatabase_Impl : XiangduDatabase() {
  /**
   * Kotlin's default lazy mode is synchronized, so concurrent first calls to dao() still create a
   * single DAO, which receives this database instance.
   */
  private val _xiangduDao: Lazy<XiangduDao> = lazy {
    XiangduDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version is 1, and the first hash here is the same string that createAllTables writes
    // into room_master_table. Room compares the stored value with this one on open to tell whether
    // the file matches the current schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "e4e0d696a37f702c204191c318bb9be5", "db0f174bddd88e0352b85852089c2adc") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Every table keys its rows by a TEXT id, and timestamps and flags are stored as INTEGER.
        // IF NOT EXISTS stops a repeated run from failing on a table that is already there.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `dictation_history` (`id` TEXT NOT NULL, `encryptedText` TEXT NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `vocabulary` (`id` TEXT NOT NULL, `encryptedSource` TEXT NOT NULL, `encryptedPreferred` TEXT NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `snippets` (`id` TEXT NOT NULL, `encryptedTitle` TEXT NOT NULL, `encryptedBody` TEXT NOT NULL, `keyboardEnabled` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `styles` (`id` TEXT NOT NULL, `encryptedName` TEXT NOT NULL, `category` TEXT NOT NULL, `variant` TEXT NOT NULL, `isSelected` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // room_master_table holds a single row with id 42. INSERT OR REPLACE overwrites that row
        // on a repeated run instead of raising a constraint error.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e4e0d696a37f702c204191c318bb9be5')")
      }

      // Drops only the four entity tables and leaves room_master_table in place. Room calls this
      // when it rebuilds the schema destructively.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `dictation_history`")
        connection.execSQL("DROP TABLE IF EXISTS `vocabulary`")
        connection.execSQL("DROP TABLE IF EXISTS `snippets`")
        connection.execSQL("DROP TABLE IF EXISTS `styles`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open so the tracker can observe writes to the tables listed in
        // createInvalidationTracker.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Clears full-text-search sync triggers before any migration statement runs.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table in turn and compares it with what read()
      // finds on the connection. It returns at the first mismatch with a message showing both
      // sides. For example, if snippets lacked keyboardEnabled, dictation_history and vocabulary
      // would pass, the result would be false and name SnippetEntity, and styles would never be
      // checked.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsDictationHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, SQL type, not-null, primary-key position, default value
        // (none) and origin. Position is 1 for id and 0 for every other column, matching the
        // single-column PRIMARY KEY(`id`) in createAllTables.
        _columnsDictationHistory.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDictationHistory.put("encryptedText", TableInfo.Column("encryptedText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDictationHistory.put("createdAtEpochMillis", TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty sets mean the expected table declares no foreign keys and no indices.
        val _foreignKeysDictationHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDictationHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDictationHistory: TableInfo = TableInfo("dictation_history", _columnsDictationHistory, _foreignKeysDictationHistory, _indicesDictationHistory)
        val _existingDictationHistory: TableInfo = read(connection, "dictation_history")
        if (!_infoDictationHistory.equals(_existingDictationHistory)) {
          return ValidationResult(false, """
              |dictation_history(com.pelvavex.xiangdu.data.HistoryEntity).
              | Expected:
              |""".trimMargin() + _infoDictationHistory + """
              |
              | Found:
              |""".trimMargin() + _existingDictationHistory)
        }
        val _columnsVocabulary: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVocabulary.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVocabulary.put("encryptedSource", TableInfo.Column("encryptedSource", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVocabulary.put("encryptedPreferred", TableInfo.Column("encryptedPreferred", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVocabulary.put("createdAtEpochMillis", TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVocabulary: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVocabulary: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVocabulary: TableInfo = TableInfo("vocabulary", _columnsVocabulary, _foreignKeysVocabulary, _indicesVocabulary)
        val _existingVocabulary: TableInfo = read(connection, "vocabulary")
        if (!_infoVocabulary.equals(_existingVocabulary)) {
          return ValidationResult(false, """
              |vocabulary(com.pelvavex.xiangdu.data.VocabularyEntity).
              | Expected:
              |""".trimMargin() + _infoVocabulary + """
              |
              | Found:
              |""".trimMargin() + _existingVocabulary)
        }
        val _columnsSnippets: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSnippets.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSnippets.put("encryptedTitle", TableInfo.Column("encryptedTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSnippets.put("encryptedBody", TableInfo.Column("encryptedBody", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSnippets.put("keyboardEnabled", TableInfo.Column("keyboardEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSnippets.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSnippets: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSnippets: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSnippets: TableInfo = TableInfo("snippets", _columnsSnippets, _foreignKeysSnippets, _indicesSnippets)
        val _existingSnippets: TableInfo = read(connection, "snippets")
        if (!_infoSnippets.equals(_existingSnippets)) {
          return ValidationResult(false, """
              |snippets(com.pelvavex.xiangdu.data.SnippetEntity).
              | Expected:
              |""".trimMargin() + _infoSnippets + """
              |
              | Found:
              |""".trimMargin() + _existingSnippets)
        }
        val _columnsStyles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStyles.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStyles.put("encryptedName", TableInfo.Column("encryptedName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStyles.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStyles.put("variant", TableInfo.Column("variant", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStyles.put("isSelected", TableInfo.Column("isSelected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStyles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStyles: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoStyles: TableInfo = TableInfo("styles", _columnsStyles, _foreignKeysStyles, _indicesStyles)
        val _existingStyles: TableInfo = read(connection, "styles")
        if (!_infoStyles.equals(_existingStyles)) {
          return ValidationResult(false, """
              |styles(com.pelvavex.xiangdu.data.StyleEntity).
              | Expected:
              |""".trimMargin() + _infoStyles + """
              |
              | Found:
              |""".trimMargin() + _existingStyles)
        }
        // Reached only when all four tables matched their expected shapes.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No shadow tables or views are registered. The trailing names are the tables whose changes
   * notify observers.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "dictation_history", "vocabulary", "snippets", "styles")
  }

  public override fun clearAllTables() {
    // Passing false as the first argument fits the schema, since no table declares a foreign key.
    super.performClear(false, "dictation_history", "vocabulary", "snippets", "styles")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Maps the DAO type to the converter classes its implementation reports, which Room checks
    // against the converters supplied when building the database.
    _typeConvertersMap.put(XiangduDao::class, XiangduDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Both the spec set here and the migration list below are empty, so any change to version 1
    // has to be handled by manual migrations or a destructive rebuild.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same DAO instance on every call.
   */
  public override fun dao(): XiangduDao = _xiangduDao.value
}
