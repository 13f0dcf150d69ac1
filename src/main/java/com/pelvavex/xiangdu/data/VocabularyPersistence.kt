/*
 * Builds one vocabulary row from a source and a preferred term, passes both through the supplied
 * encrypt function, and hands the row to the supplied upsert.
 */
package com.pelvavex.xiangdu.data

import java.util.UUID

suspend fun persistVocabulary(
    source: String,
    preferred: String,
    encrypt: (String) -> String,
    upsert: suspend (VocabularyEntity) -> Unit,
): Boolean {
    val normalizedPreferred = preferred.trim()
    // A blank preferred term writes nothing and returns false; the source may be blank.
    if (normalizedPreferred.isBlank()) return false
    upsert(
        VocabularyEntity(
            id = UUID.randomUUID().toString(),
            encryptedSource = encrypt(source.trim()),
            encryptedPreferred = encrypt(normalizedPreferred),
            createdAtEpochMillis = System.currentTimeMillis(),
        ),
    )
    return true
}
