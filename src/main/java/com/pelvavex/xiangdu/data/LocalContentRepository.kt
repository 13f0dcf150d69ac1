/*
 * Keeps dictation history, vocabulary pairs, snippets and a selected style in a Room database.
 * Text fields are encrypted with SecureTextCodec before writing and decrypted on read. Each
 * decrypt is wrapped in runCatching, so a row that fails is dropped instead of failing the whole
 * read. History writes depend on a shared-preferences flag. clearAll empties the recovery store
 * and every table, and notifyReset bumps the resets counter for observers.
 */
package com.pelvavex.xiangdu.data

import android.content.Context
import androidx.room.withTransaction
import com.pelvavex.xiangdu.security.SecureTextCodec
import com.pelvavex.xiangdu.session.FailedDictationRecovery
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LocalContentRepository(
    context: Context,
    private val database: XiangduDatabase = XiangduDatabase.get(context.applicationContext)
) {
    private val appContext = context.applicationContext
    private val dao = database.dao()
    private val codec = SecureTextCodec()
    /**
     * Emptied by clearAll before any table is cleared.
     */
    internal val recovery = FailedDictationRecovery.forContext(appContext)
    val workGate = LocalDataWorkGate()
    /**
     * Starts at 0 and only grows, so each reset reaches collectors of resets as a new value.
     */
    private val resetRevision = MutableStateFlow(0L)
    val resets: StateFlow<Long> = resetRevision.asStateFlow()

    /**
     * The repository never calls this itself, so callers decide which work runs through workGate.
     */
    suspend fun <T> operation(block: suspend () -> T): T = workGate.operation(block)

    internal fun notifyReset() {
        // Each call yields a fresh value, for example 0 to 1, so StateFlow's equal-value skipping
        // never swallows a reset.
        resetRevision.value++
    }

    suspend fun saveHistory(text: String) {
        // Blank text or disabled history stores nothing. Otherwise the text is encrypted as given,
        // untrimmed.
        if (text.isBlank() || !historyEnabled(appContext)) return
        // A new random id on each save means the upsert adds a row rather than replacing one.
        dao.upsertHistory(
            HistoryEntity(
                id = UUID.randomUUID().toString(),
                encryptedText = codec.encrypt(text),
                createdAtEpochMillis = System.currentTimeMillis()
            )
        )
    }

    fun isHistoryEnabled(): Boolean = historyEnabled(appContext)

    /**
     * A pair is kept only if both fields decrypt. If either throws, the whole entry is skipped.
     */
    suspend fun vocabularyEvidence(): List<Pair<String, String>> = dao.vocabulary()
        .mapNotNull { runCatching { codec.decrypt(it.encryptedSource) to codec.decrypt(it.encryptedPreferred) }.getOrNull() }

    suspend fun keyboardSnippets(): List<Pair<String, String>> = dao.keyboardSnippets()
        .mapNotNull { runCatching { codec.decrypt(it.encryptedTitle) to codec.decrypt(it.encryptedBody) }.getOrNull() }

    suspend fun dictationSnippets(): List<Pair<String, String>> = dao.snippets()
        .mapNotNull { runCatching { codec.decrypt(it.encryptedTitle) to codec.decrypt(it.encryptedBody) }.getOrNull() }

    /**
     * Returns null both when there is no history and when the latest row fails to decrypt.
     */
    suspend fun latestHistory(): String? = dao.latestHistory()?.let { runCatching { codec.decrypt(it.encryptedText) }.getOrNull() }
    suspend fun deleteHistory(id: String) = dao.deleteHistory(id)
    /**
     * Uses the same gate as saveHistory. A blank edit or disabled history leaves the stored text
     * unchanged and returns Unit.
     */
    suspend fun updateHistory(id: String, text: String) = if (text.isBlank() || !historyEnabled(appContext)) Unit else dao.updateHistoryText(id, codec.encrypt(text))

    /**
     * History rows are read whatever the flag says, so entries saved before it was turned off
     * still appear.
     */
    suspend fun snapshot(): LocalContentSnapshot = LocalContentSnapshot(
        historyEnabled = historyEnabled(appContext),
        history = dao.history().mapNotNull {
            runCatching { PlainHistory(it.id, codec.decrypt(it.encryptedText), it.createdAtEpochMillis) }.getOrNull()
        },
        vocabulary = dao.vocabulary().mapNotNull {
            runCatching { PlainVocabulary(it.id, codec.decrypt(it.encryptedSource), codec.decrypt(it.encryptedPreferred)) }.getOrNull()
        },
        snippets = dao.snippets().mapNotNull {
            runCatching { PlainSnippet(it.id, codec.decrypt(it.encryptedTitle), codec.decrypt(it.encryptedBody), it.keyboardEnabled) }.getOrNull()
        },
        selectedStyle = selectedStyle()
    )

    suspend fun addVocabulary(source: String, preferred: String) = persistVocabulary(source, preferred, codec::encrypt, dao::upsertVocabulary)

    suspend fun deleteVocabulary(id: String) = dao.deleteVocabulary(id)

    suspend fun addSnippet(title: String, body: String, keyboardEnabled: Boolean) {
        // The title is trimmed before encryption, but the body is kept verbatim.
        if (title.isBlank() || body.isBlank()) return
        dao.upsertSnippet(
            SnippetEntity(
                id = UUID.randomUUID().toString(),
                encryptedTitle = codec.encrypt(title.trim()),
                encryptedBody = codec.encrypt(body),
                keyboardEnabled = keyboardEnabled,
                updatedAtEpochMillis = System.currentTimeMillis()
            )
        )
    }

    suspend fun deleteSnippet(id: String) = dao.deleteSnippet(id)

    suspend fun setSnippetKeyboardEnabled(id: String, enabled: Boolean) =
        dao.setSnippetKeyboardEnabled(id, enabled, System.currentTimeMillis())

    suspend fun selectedStyle(): PlainStyle = dao.selectedStyle()
        ?.let { runCatching { PlainStyle(it.id, codec.decrypt(it.encryptedName), it.category, it.variant) }.getOrNull() }
        ?: DEFAULT_STYLES.first()

    suspend fun selectStyle(styleId: String) {
        // An unknown id is ignored and the current selection stays.
        val style = DEFAULT_STYLES.firstOrNull { it.id == styleId } ?: return
        // Clearing first leaves only the new row. These two calls run outside a transaction, so a
        // failure between them leaves no row, and selectedStyle falls back to the default.
        dao.clearStyles()
        dao.upsertStyle(StyleEntity(style.id, codec.encrypt(style.name), style.category, style.variant, isSelected = true))
    }

    suspend fun clearAll() {
        // This runs outside the transaction, so recovery data is gone even if the table clears
        // fail.
        recovery.clear()
        // All four clears commit together or not at all.
        database.withTransaction {
            dao.clearHistory()
            dao.clearVocabulary()
            dao.clearSnippets()
            dao.clearStyles()
        }
    }

    companion object {
        private const val PREFERENCES = "xiangdu_privacy"
        private const val HISTORY_ENABLED = "history_enabled"

        val DEFAULT_STYLES = listOf(
            PlainStyle("natural", "自然", "other", "natural"),
            PlainStyle("concise", "简洁", "other", "concise"),
            PlainStyle("work-formal", "工作正式", "work", "formal"),
            PlainStyle("email-natural", "邮件自然", "email", "natural")
        )

        fun historyEnabled(context: Context): Boolean =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(HISTORY_ENABLED, true)

        fun setHistoryEnabled(context: Context, enabled: Boolean) =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(HISTORY_ENABLED, enabled).apply()
    }
}
