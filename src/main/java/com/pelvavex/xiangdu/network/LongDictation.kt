/*
 * Turns dictation that was split into chunks into one cleaned text, and builds the tagged user
 * prompt for mobile cleanup. organizeLongDictation sends each chunk's request body, with the next
 * list number added, through the caller's submit function under a per-chunk request id. It checks
 * each response's completion fields, runs validateLongOutput, and joins the accepted outputs with
 * newlines that follow the source breaks. The code-point helpers and safeJson support these checks
 * and the prompt text, which mobilePromptUser puts together from escaped vocabulary entries and
 * style sections.
 */
package com.pelvavex.xiangdu.network

import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

/**
 * Chunks are sent one at a time in order, and any check that fails throws GatewayException, so the
 * caller never gets partial text. Cancellation is checked before and after each submit.
 */
internal suspend fun organizeLongDictation(
    chunks: List<LongTextChunk>,
    requestId: String,
    submit: suspend (JSONObject, String) -> JSONObject,
): String = buildList<String> {
    // Carried from one chunk to the next so that numbered lists keep counting across chunk borders
    // instead of starting again at 1.
    var nextListItemNumber = 1
    chunks.forEachIndexed { index, chunk ->
        coroutineContext.ensureActive()
        // Parsing the body's string form into a new JSONObject means the added line changes only
        // this copy, not the chunk.
        val body = JSONObject(chunk.body.toString())
        body.put(
            "text",
            body.getString("text") +
                "\nNEXT_INTRODUCED_LIST_NUMBER=" + nextListItemNumber,
        )
        // A single chunk keeps the caller's id. Otherwise a name-based UUID is made from, for
        // example, "abc:text:2", so a retry of the same request and index gets the same chunk id
        // again.
        val chunkRequestId = if (chunks.size == 1) {
            requestId
        } else {
            UUID.nameUUIDFromBytes((requestId + ":text:" + index).toByteArray())
                .toString()
        }
        val response = submit(body, chunkRequestId)
        coroutineContext.ensureActive()
        // All three fields must match exactly. A missing long_text_version reads as 0 and fails.
        if (
            response.optInt("long_text_version") != 1 ||
            response.optString("completion_status") != "complete" ||
            response.optString("finish_reason") != "stop"
        ) {
            throw GatewayException("LONG_TEXT_COMPLETION_UNVERIFIED")
        }
        val output = response.optString("text").trim()
        validateLongOutput(chunk.source, output)
        // last() is still the previous chunk's output here. Identical outputs are rejected unless
        // both sources really have the same letters and digits.
        if (
            index > 0 &&
            last().trim() == output &&
            atoms(chunks[index - 1].source) != atoms(chunk.source)
        ) {
            throw GatewayException("LONG_TEXT_CROSS_CHUNK_DUPLICATE")
        }
        add(output)
        // Reads the number at the start of the last line like "3. ", "3) " or "3、" and adds one,
        // so the next chunk starts at 4. With no such line, the current value is kept.
        nextListItemNumber = "(?m)^\\s*(\\d+)[.)、]\\s*".toRegex()
            .findAll(output)
            .lastOrNull()
            ?.groupValues
            ?.get(1)
            ?.toIntOrNull()
            ?.plus(1)
            ?: nextListItemNumber
    }
    // An empty chunk list reaches this point with nothing added and is rejected.
    if (size != chunks.size || isEmpty()) {
        throw GatewayException("LONG_TEXT_INCOMPLETE_OUTPUT")
    }
}.mapIndexed { index, output ->
    if (index == chunks.lastIndex) {
        output
    } else {
        if (chunks[index].source.endsWith("\n\n")) {
            "$output\n\n"
        } else {
            "$output\n"
        }
    }
}.joinToString("")

internal fun validateLongOutput(source: String, output: String) {
    // Newline, carriage return and tab are the only control characters allowed.
    if (output.isBlank() || output.any { it.isISOControl() && it !in "\n\r\t" }) {
        throw GatewayException("LONG_TEXT_INCOMPLETE_OUTPUT")
    }
    // Bounds the length change. For example, a 100-code-point source with a 10-code-point output
    // fails, since 100 > 5·10+16 = 66. An output longer than 3·source+64 also fails.
    if (
        codePointCount(repairCoverage(source)) >
            5L * codePointCount(output) + 16L ||
        codePointCount(output) > 3L * codePointCount(source) + 64L
    ) {
        throw GatewayException("LONG_TEXT_INCOMPLETE_OUTPUT")
    }
    val sourceAtoms = atoms(source)
    // Rejects output whose letters and digits hold the source's letters and digits twice in a row.
    if (sourceAtoms.length > 0 && atoms(output).contains(sourceAtoms.repeat(2))) {
        throw GatewayException("LONG_TEXT_REPEATED_SOURCE")
    }
    // Each distinct marker string must occur the same number of times in source and output. Text
    // left after the markers are removed must also not match hasSnippetTransport.
    if (
        LongDictationPlanner.MARKER.findAll(source)
            .map { it.value }
            .groupingBy { it }
            .eachCount() !=
        LongDictationPlanner.MARKER.findAll(output)
            .map { it.value }
            .groupingBy { it }
            .eachCount() ||
        hasSnippetTransport(output.replace(LongDictationPlanner.MARKER, ""))
    ) {
        throw GatewayException("SNIPPET_MARKER_INTEGRITY")
    }
}

private fun repairCoverage(text: String): String =
    listOf("不是，", "不对，", "我说错了", "更正为", "应该是", "嗯，", "呃，", "那个，", "you know,", "i mean,", "sorry,", "no,")
        .fold(text) { acc, token -> acc.replace(token, "") }

/**
 * Keeps only letter and digit code points, so punctuation and whitespace differences do not count.
 */
private fun atoms(text: String): String = buildString {
    text.codePoints().filter { Character.isLetterOrDigit(it) }.forEach { appendCodePoint(it) }
}

internal fun codePointCount(text: String): Int =
    text.codePointCount(0, text.length)

/**
 * Lists the char index just after each code point from start. For "a😀" from 0 this gives [1, 3].
 */
internal fun codePointEnds(text: String, start: Int): List<Int> =
    buildList {
        var index = start
        while (index < text.length) {
            index += Character.charCount(text.codePointAt(index))
            add(index)
        }
    }

/**
 * A limit larger than the text returns the whole text.
 */
internal fun codePointPrefix(text: String, limit: Int): String =
    text.substring(0, text.offsetByCodePoints(0, minOf(limit, codePointCount(text))))

internal fun codePointTail(text: String, limit: Int): String =
    text.substring(
        text.offsetByCodePoints(text.length, -minOf(limit, codePointCount(text))),
    )

/**
 * Kotlin's toByteArray defaults to UTF-8, so this counts encoded bytes, not chars.
 */
internal fun utf8Bytes(text: String): Int = text.toByteArray().size

/**
 * The JSON unicode escapes keep a term from closing a prompt tag such as </CANONICAL_TERMS>, and
 * the result is still valid JSON.
 */
internal fun safeJson(json: JSONObject): String =
    json.toString()
        .replace("<", "\\u003c")
        .replace(">", "\\u003e")
        .replace("&", "\\u0026")

fun mobilePromptUser(
    source: String,
    vocabulary: List<Pair<String, String>>,
    style: Pair<String, String>,
    tokens: List<String>,
): String {
    // Inside the lambda, source is the entry's first value and hides the parameter. Each entry
    // needs a non-blank preferred value, at most 256 UTF-8 bytes per side and no NUL, and there
    // may be at most 500 entries.
    if (
        source.isBlank() || source.contains('\u0000') ||
        vocabulary.size > 500 || vocabulary.any { (source, preferred) ->
            preferred.trim().isEmpty() || utf8Bytes(source) > 256 ||
                utf8Bytes(preferred) > 256 || source.contains('\u0000') ||
                preferred.contains('\u0000')
        }
    ) {
        throw GatewayException("MOBILE_TRANSCRIPT_OR_VOCABULARY_INVALID")
    }
    return buildList {
        add("<RAW_TRANSCRIPT>\n$source\n</RAW_TRANSCRIPT>")
        // Entries with a blank source become canonical terms. Each section is left out when it has
        // no entries.
        vocabulary
            .filter { it.first.trim().isEmpty() }
            .map { safeJson(JSONObject().put("term", it.second.trim())) }
            .takeIf { it.isNotEmpty() }
            ?.let {
                add(
                    "<CANONICAL_TERMS authority=\"HIGH_LEXICAL_FORM_ONLY\">\n" +
                        it.joinToString("\n") +
                        "\n</CANONICAL_TERMS>",
                )
            }
        vocabulary
            .filter { it.first.trim().isNotEmpty() }
            .map {
                safeJson(
                    JSONObject()
                        .put("source", it.first.trim())
                        .put("preferred", it.second.trim()),
                )
            }
            .takeIf { it.isNotEmpty() }
            ?.let {
                add(
                    "<CONDITIONAL_REPLACEMENTS authority=" +
                        "\"OCCURRENCE_LEVEL_CONDITIONAL_LEXICAL\">\n" +
                        it.joinToString("\n") +
                        "\n</CONDITIONAL_REPLACEMENTS>",
                )
            }
        if (tokens.isNotEmpty()) {
            // Tokens are joined as given, without escaping.
            add(
                "<SNIPPET_TRANSPORT>\nPreserve every token below exactly once " +
                    "and byte-for-byte. Their private contents are not available " +
                    "to the model.\n${tokens.joinToString("\n")}\n" +
                    "</SNIPPET_TRANSPORT>",
            )
        }
        add("<STYLE>\n${mobileStyleInstruction(style)}\n</STYLE>")
        add("<CLEANUP>\nCleanup level: medium. Cleanup cannot remove active facts, restrictions, uncertainty, revision history, identifiers, or snippet tokens.\n</CLEANUP>")
        add("<OUTPUT_LANGUAGE>\nPreserve the speaker's language.\n</OUTPUT_LANGUAGE>")
    }.joinToString("\n\n")
}

/**
 * Only these twelve exact pairs are accepted. Any other pair, including a different letter case,
 * throws.
 */
private fun mobileStyleInstruction(style: Pair<String, String>): String =
    when (style) {
        "personal" to "natural" ->
            "Use natural conversational writing while preserving the speaker's tone."
        "personal" to "concise" ->
            "Use concise conversational writing; remove only genuine repetition and filler."
        "personal" to "formal" ->
            "Use composed and courteous personal writing without inventing a greeting or commitment."
        "work" to "natural" ->
            "Use clear, natural workplace communication."
        "work" to "concise" ->
            "Use concise, action-oriented workplace communication without dropping active facts."
        "work" to "formal" ->
            "Use formal professional writing without adding claims, owners, or deadlines."
        "email" to "natural" ->
            "Render email-like content with natural paragraphs; never invent a subject, greeting, recipient, or signature."
        "email" to "concise" ->
            "Render email-like content concisely; preserve every active request and constraint."
        "email" to "formal" ->
            "Render email-like content in a formal tone; never invent email fields or commitments."
        "other" to "natural" ->
            "Use clear natural prose appropriate to the content's function."
        "other" to "concise" ->
            "Use concise prose without summarizing or deleting active information."
        "other" to "formal" ->
            "Use formal prose without changing semantic scope or certainty."
        else -> throw GatewayException("MOBILE_STYLE_INVALID")
    }
