/*
 * Replaces snippet trigger phrases in a raw transcript with random tokens and later turns a
 * returned text back into full text. `protect` runs first. It builds two strings from one
 * left-to-right scan. The first is a protected transcript with a unique token in place of each
 * matched phrase. The second is a baseline with each snippet body written inline. It keeps a
 * token-to-body map for `resolve`. `resolve` expands the tokens only when an LLM result keeps
 * every issued token exactly once; in any other case it returns the baseline marked as
 * `RAW_FALLBACK`. Any text holding marker text at either end throws `SNIPPET_TRANSPORT_LEAK`.
 */
package com.pelvavex.xiangdu.network

import java.util.Locale
import java.util.UUID

class DictationSnippets private constructor(
    val protectedTranscript: String,
    val deterministicExpandedBaseline: String,
    private val bodies: Map<String, String>,
) {
    /**
     * Tokens are listed in match order, because `bodies` is a linked map filled during the scan.
     */
    val tokens: List<String>
        get() = bodies.keys.toList()

    fun resolve(result: DictationResult, rawTranscript: String): DictationResult {
        // Any non-LLM path, or an LLM text that fails the integrity check, gives null here, which
        // selects the baseline.
        val expanded = if (result.processingPath == "LLM" && integrityPasses(result.text)) {
            TOKEN.replace(result.text) { match -> bodies.getValue(match.value) }
        } else {
            null
        }
        val finalText = expanded ?: deterministicExpandedBaseline
        // This still throws when a snippet body itself contains `VI_SNIPPET_`, since bodies are
        // never checked in `protect`.
        requireNoSnippetTransport(finalText)
        // A fallback reason is set only when the result is downgraded from another path; a result
        // that was already `RAW_FALLBACK` keeps its own reason.
        return result.copy(
            rawTranscript = rawTranscript,
            text = finalText,
            processingPath = if (expanded == null) "RAW_FALLBACK" else result.processingPath,
            fallbackReason = if (expanded == null && result.processingPath != "RAW_FALLBACK") {
                "SNIPPET_MARKER_INTEGRITY"
            } else {
                result.fallbackReason
            },
        )
    }

    // Every issued token must appear exactly once, no unknown tokens may appear,
    // and no stray marker text may remain once tokens are removed.
    private fun integrityPasses(text: String): Boolean {
        bodies.keys.forEach { token ->
            val first = text.indexOf(token)
            // If the text is "[[A]] x [[A]]", the second `indexOf` search finds the repeat and the
            // check fails.
            if (first < 0 || text.indexOf(token, startIndex = first + token.length) >= 0) {
                return false
            }
        }
        // This rejects well-formed tokens that were never issued, for example a made-up 32-hex
        // token.
        if (TOKEN.findAll(text).any { it.value !in bodies }) return false
        // This catches broken leftovers such as "[[vi_snippet_ab", because the check ignores case.
        return !hasSnippetTransport(text.replace(TOKEN, ""))
    }

    companion object {
        private val TOKEN = Regex("""\[\[VI_SNIPPET_[0-9a-f]{32}]]""")

        fun protect(raw: String, snippets: List<Pair<String, String>>): DictationSnippets {
            requireNoSnippetTransport(raw)
            // Blank entries are dropped and duplicate triggers that differ only in case keep the
            // first entry. Longest triggers come first, so the alternation picks "new york" over
            // "new".
            val active = snippets
                .asSequence()
                .filter { it.first.isNotBlank() && it.second.isNotBlank() }
                .map { it.first.trim() to it.second }
                .distinctBy { it.first.lowercase(Locale.ROOT) }
                .sortedByDescending { it.first.length }
                .toList()
            // With no snippets, both strings equal `raw` and the body map is empty, so `resolve`
            // accepts an LLM text that has no tokens.
            if (active.isEmpty()) return DictationSnippets(raw, raw, emptyMap())

            val alternation = active.joinToString("|") { Regex.escape(it.first) }
            // `findAll` returns non-overlapping matches from left to right, and earlier
            // alternatives win at the same position.
            val matcher = Regex(alternation, RegexOption.IGNORE_CASE)
            val protected = StringBuilder()
            val deterministic = StringBuilder()
            val bodies = linkedMapOf<String, String>()
            var cursor = 0
            matcher.findAll(raw).forEach { match ->
                val body = active.first { it.first.equals(match.value, ignoreCase = true) }.second
                // Each occurrence gets a fresh token, so a phrase spoken twice maps to two tokens
                // that hold the same body.
                val token = "[[VI_SNIPPET_" + UUID.randomUUID().toString().replace("-", "") + "]]"
                protected.append(raw, cursor, match.range.first).append(token)
                deterministic.append(raw, cursor, match.range.first).append(body)
                bodies[token] = body
                // The cursor moves past the match, so the next `append` copies only the text
                // between matches.
                cursor = match.range.last + 1
            }
            // The text after the last match is copied to both outputs.
            protected.append(raw, cursor, raw.length)
            deterministic.append(raw, cursor, raw.length)
            return DictationSnippets(protected.toString(), deterministic.toString(), bodies)
        }
    }
}

/**
 * The check ignores case, so `vi_snippet_` also counts as a leak.
 */
fun hasSnippetTransport(text: String): Boolean = text.contains("VI_SNIPPET_", ignoreCase = true)

fun requireNoSnippetTransport(text: String) {
    if (hasSnippetTransport(text)) throw GatewayException("SNIPPET_TRANSPORT_LEAK")
}
