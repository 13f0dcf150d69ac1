/*
 * Validates and saves a vocabulary draft, turning the outcome into a submit result, and builds a
 * saved entry's list title from its trimmed texts.
 */
package com.pelvavex.xiangdu.ui

import com.pelvavex.xiangdu.data.PlainVocabulary

import java.util.concurrent.CancellationException

internal const val VocabularyPreferredRequired = "请填写纠正后的写法"

internal const val VocabularySaveFailed = "未能保存，请重试"

internal suspend fun submitVocabularyDraft(
    draft: VocabularyDraft,
    save: suspend (String, String) -> Unit,
): VocabularySubmitResult {
    val preferred = draft.preferred.trim()
    // Only the preferred text is required, and a whitespace-only value returns before save is
    // called.
    if (preferred.isBlank()) return VocabularySubmitResult.PreferredRequired
    return try {
        save(draft.source.trim(), preferred)
        VocabularySubmitResult.Saved
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        VocabularySubmitResult.SaveFailed
    }
}

internal fun vocabularyListTitle(item: PlainVocabulary) =
    item.source.trim().let { source ->
        if (source.isBlank()) {
            item.preferred.trim()
        } else {
            "$source  →  ${item.preferred.trim()}"
        }
    }
