/*
 * Holds the editable source and preferred text of a vocabulary entry, both empty by default.
 */
package com.pelvavex.xiangdu.ui

data class VocabularyDraft(
    val source: String = "",
    val preferred: String = "",
)
