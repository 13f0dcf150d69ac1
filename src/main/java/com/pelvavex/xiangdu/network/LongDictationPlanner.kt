/*
 * Splits a dictation into consecutive chunks, each paired with a JSON request body that fits the
 * gateway's limits. plan first tries the whole remaining text. If fits rejects it, a binary search
 * over code-point ends finds the longest fitting prefix, and the cut is then pulled back to a
 * natural break and out of snippet markers. request derives max_tokens from outputEstimate, and
 * fits checks that estimate and the byte sizes. The returned chunks run contiguously from 0 to
 * source length.
 */
package com.pelvavex.xiangdu.network

import org.json.JSONObject

internal class LongDictationPlanner(private val systemPolicy: String) {
    /**
     * Throws GatewayException when no prefix at start fits, or when the adjusted cut is empty or
     * no longer fits.
     */
    fun plan(
        source: String,
        vocabulary: List<Pair<String, String>>,
        style: Pair<String, String>,
        tokens: List<String>,
        capacity: LongTextCapacity
    ): List<LongTextChunk> {
        require(source.isNotBlank())
        val out = mutableListOf<LongTextChunk>()
        var start = 0
        // Each pass advances: end is source.length when the whole rest fits, otherwise it lies
        // strictly beyond start because of the check below.
        while (start < source.length) {
            var chunk = request(source, start, source.length, vocabulary, style, tokens, capacity)
            if (!fits(chunk, capacity)) {
                val ends = codePointEnds(source, start)
                var low = 0
                var high = ends.lastIndex
                var maximum = -1
                while (low <= high) {
                    // Finds the largest index into ends whose prefix fits, assuming a prefix that
                    // fails never fits again once it is extended.
                    val middle = (low + high) ushr 1
                    if (fits(request(source, start, ends[middle], vocabulary, style, tokens, capacity), capacity)) {
                        maximum = middle
                        low = middle + 1
                    } else high = middle - 1
                }
                if (maximum < 0) throw GatewayException("LONG_TEXT_BOUNDARY_TOO_LARGE")
                var chosen = ends[maximum]
                // Break search covers only the last 30%: start 0 and chosen 1000 give minimum 700.
                val minimum = start + ((chosen - start) * 7 / 10)
                // Within the last 30% of the largest fitting chunk, prefer a line break, then a sentence end, then a clause break.
                val rules: List<(Char) -> Boolean> = listOf({ it == '\n' }, { it in "。！？.!?" }, { it in "，,；;" || it.isWhitespace() })
                for (rule in rules) {
                    // Only ends up to the fitting maximum qualify, and source[it - 1] is the
                    // character just before the cut, so the break stays inside this chunk.
                    val candidate = ends.take(maximum + 1).lastOrNull {
                        it >= minimum && rule(source[it - 1])
                    }
                    if (candidate != null) { chosen = candidate; break }
                }
                // Never split inside a snippet marker.
                val markerRanges = MARKER.findAll(source).map { it.range }.toList()
                // A range includes the marker's last character, so cutting right after a marker is
                // allowed; a cut with first < chosen ≤ last moves back to the marker's start.
                val markerStart = markerRanges.firstOrNull { chosen > it.first && chosen <= it.last }?.first
                if (markerStart != null) chosen = markerStart
                if (chosen <= start) throw GatewayException("LONG_TEXT_BOUNDARY_TOO_LARGE")
                // Rebuilt because the shorter range changes the filtered tokens, the neighbor
                // context and the estimate.
                chunk = request(source, start, chosen, vocabulary, style, tokens, capacity)
                if (!fits(chunk, capacity)) throw GatewayException("LONG_TEXT_BOUNDARY_TOO_LARGE")
            }
            out += chunk
            start = chunk.end
        }
        check(out.first().start == 0 && out.last().end == source.length)
        out.zipWithNext().forEach { (a, b) -> check(a.end == b.start) }
        return out
    }

    companion object {
        private const val V2_POLICY = """
LONG_TEXT_PLAIN_V2: Return only the complete edited current dictation as ordinary text. Preserve its facts, legitimate repetitions, selected style, dictionary, protected markers and output language. Paragraphs, lists and Markdown are permitted by the selected style. Do not wrap the result in transport JSON or sentence blocks. Read-only neighbors below are reference context only: never include their content in the result. This plain-text transport replaces presentation-envelope requirements only; all editing policies still apply. Continue introduced list numbering using NEXT_INTRODUCED_LIST_NUMBER; preserve source numbering."""
        val MARKER = Regex("""\[\[VI_SNIPPET_[0-9a-f]{32}]]""")

        fun needsCapacityCheck(source: String, asrSegmentCount: Int) =
            codePointCount(source) > 1024 || asrSegmentCount > 1

        fun outputEstimate(source: String): Int {
            var weighted = 0L
            var latin = 0L
            source.codePoints().forEach { code ->
                when {
                    code in 48..57 || code in 65..90 || code in 97..122 -> latin++
                    else -> {
                        // A non-alphanumeric code point flushes the preceding ASCII letter/digit
                        // run at one unit per three characters, rounded up; CJK unified ideographs
                        // count 2, whitespace 0, anything else its UTF-8 byte length.
                        weighted += (latin + 2) / 3
                        latin = 0
                        when {
                            code in 0x4E00..0x9FFF -> weighted += 2
                            Character.isWhitespace(code) -> Unit
                            else -> weighted += utf8Bytes(String(Character.toChars(code)))
                        }
                    }
                }
            }
            weighted += (latin + 2) / 3
            // Adds 10% rounded up, plus 256. Example: "你好 ok" weighs 2+2+1 = 5, giving
            // (550+99)/100 = 6, then 262.
            return ((weighted * 110 + 99) / 100 + 256).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        }
    }

    private fun request(
        source: String,
        start: Int,
        end: Int,
        vocabulary: List<Pair<String, String>>,
        style: Pair<String, String>,
        tokens: List<String>,
        capacity: LongTextCapacity
    ): LongTextChunk {
        val chunkSource = source.substring(start, end)
        val chunkTokens = tokens.filter(chunkSource::contains)
        val system = systemPolicy.trimEnd() + V2_POLICY
        var user = mobilePromptUser(chunkSource, vocabulary, style, chunkTokens)
        if (start > 0 || end < source.length) {
            user += "\nREAD_ONLY_NEIGHBORS (reference only, never output):\n" + safeJson(
                JSONObject()
                    .put("previous_read_only", codePointTail(source.substring(0, start), 256))
                    .put("next_read_only", codePointPrefix(source.substring(end), 256))
            )
        }
        val estimate = outputEstimate(chunkSource)
        // Timeout 90 with 8192 output tokens gives min(8192, 8000) = 8000; capacities from
        // fromJson keep this at 256 or more, which coerceIn needs.
        val tokenLimit = minOf(capacity.outputTokens, (capacity.timeoutSeconds - 10) * 100)
        val body = JSONObject()
            .put("model", "qwen3.8-flash")
            .put("system", system)
            .put("text", user)
            .put("long_text", JSONObject()
                .put("version", 1)
                .put("max_tokens", estimate.coerceIn(256, tokenLimit))
                .put("timeout_seconds", capacity.timeoutSeconds))
        return LongTextChunk(start, end, chunkSource, body)
    }

    /**
     * outputEstimate is never below 256, so a chunk that fits gets its estimate as max_tokens
     * unclipped.
     */
    private fun fits(chunk: LongTextChunk, capacity: LongTextCapacity): Boolean {
        val estimate = outputEstimate(chunk.source)
        val providerInput = utf8Bytes(chunk.body.getString("system")) + utf8Bytes(chunk.body.getString("text"))
        val bodyBytes = providerInput + 128
        return estimate <= minOf(capacity.outputTokens, (capacity.timeoutSeconds - 10) * 100) &&
            bodyBytes <= 991_808 &&
            bodyBytes + estimate <= 1_000_000 &&
            utf8Bytes(chunk.body.toString()) + 256 <= capacity.payloadBytes &&
            providerInput <= 65_536
    }
}
