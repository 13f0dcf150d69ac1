/*
 * Lists the three outcomes of submitting a vocabulary draft.
 */
package com.pelvavex.xiangdu.ui

internal enum class VocabularySubmitResult {
    Saved,
    PreferredRequired,
    SaveFailed,
}
