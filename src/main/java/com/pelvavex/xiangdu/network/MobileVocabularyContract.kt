/*
 * Builds the JSON for a mobile dictation request: a body with fixed languages and cleanup level
 * that carries the transcript, style, client version, snippet tokens and vocabulary pairs.
 */
package com.pelvavex.xiangdu.network

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the first 200 pairs in input order, each side trimmed; blank or duplicate pairs are kept
 * as they are.
 */
internal fun mobileVocabularyEvidence(vocabulary: List<Pair<String, String>>) = JSONArray().apply {
    vocabulary.take(200).forEach { (source, preferred) ->
        put(
            JSONObject()
                .put("source", source.trim())
                .put("preferred", preferred.trim())
        )
    }
}

/**
 * Takes the trimmed preferred terms, drops blanks and duplicates, then caps the list at 100, so
 * pairs (a, X), (b, X), (c, Y) give [X, Y].
 */
internal fun mobileVocabularyCanonicalTerms(vocabulary: List<Pair<String, String>>) =
    vocabulary.asSequence()
        .map { (_, preferred) -> preferred.trim() }
        .filter { it.isNotBlank() }
        .distinct()
        .take(100)
        .toList()

internal fun mobileDictationRequest(
    protectedTranscript: String,
    vocabulary: List<Pair<String, String>>,
    style: Pair<String, String>,
    clientCoreVersion: String,
    snippetTokens: List<String> = emptyList()
): JSONObject = JSONObject()
    .put("protocolVersion", 1)
    .put("protectedTranscript", protectedTranscript)
    .put("recognitionLanguage", "zh-CN")
    .put("outputLanguage", "keepOriginal")
    .put("cleanupLevel", "medium")
    .put("style", JSONObject().put("category", style.first).put("variant", style.second))
    .put("vocabulary", mobileVocabularyEvidence(vocabulary))
    .put("snippetTokens", JSONArray(snippetTokens))
    .put("clientCoreVersion", clientCoreVersion)
