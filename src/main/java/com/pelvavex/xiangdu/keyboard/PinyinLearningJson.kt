/*
 * Converts a PinyinLearningSnapshot to and from a JSON string. encode writes schema version 2 and
 * sorts each map by its key, so equal snapshots give identical text. decode accepts versions 1 and
 * 2 and caps sizes with require, which throws IllegalArgumentException. org.json getters throw
 * JSONException on missing or mistyped fields, so any bad row fails the whole decode rather than
 * being skipped. Each row carries its key through encodeKey and decodeKey, and decode rebuilds the
 * maps from each key's stableKey.
 */
package com.pelvavex.xiangdu.keyboard

import org.json.JSONArray
import org.json.JSONObject

object PinyinLearningJson {
    fun encode(state: PinyinLearningSnapshot): String {
        val usage = JSONArray()
        // Only the values are written, since decode recreates the map keys from stableKey.
        state.usage.toSortedMap().values.forEach { item ->
            usage.put(
                encodeKey(item.key)
                    .put("acceptCount", item.acceptCount)
                    .put("lastUsedAt", item.lastUsedAt)
            )
        }
        val observations = JSONArray()
        state.observations.toSortedMap().values.forEach { item ->
            val stamps = JSONArray()
            item.stamps.forEach { stamps.put(JSONObject().put("compositionId", it.compositionId).put("at", it.at)) }
            observations.put(encodeKey(item.key).put("stamps", stamps))
        }
        val phrases = JSONArray()
        state.phrases.toSortedMap().values.forEach { item ->
            phrases.put(
                encodeKey(item.key)
                    .put("learnedAt", item.learnedAt)
                    .put("lastUsedAt", item.lastUsedAt)
                    .put("acceptCount", item.acceptCount)
            )
        }
        val preferred = JSONArray()
        // The preferred map key cannot be derived from the PinyinLearningKey, so it is stored as
        // the "input" field.
        state.preferred.toSortedMap().forEach { (input, key) ->
            preferred.put(encodeKey(key).put("input", input))
        }
        return JSONObject()
            .put("schemaVersion", 2)
            .put("preferred", preferred)
            .put("generation", state.generation)
            .put("revision", state.revision)
            .put("usage", usage)
            .put("observations", observations)
            .put("phrases", phrases)
            .toString()
    }

    fun decode(text: String): PinyinLearningSnapshot {
        // The 4,194,304-character cap is checked before any parsing.
        require(text.length <= 4_194_304)
        val root = JSONObject(text)
        val schemaVersion = root.getInt("schemaVersion")
        require(schemaVersion in 1..2)
        // Row caps are 5000 usage, 2000 observations and 1000 each for phrases and preferred. A
        // longer array rejects the document; it is not truncated.
        val usage = decodeRows(root, "usage", 5000).map { item ->
            PinyinUsage(
                key = decodeKey(item),
                acceptCount = item.getLong("acceptCount"),
                lastUsedAt = item.getLong("lastUsedAt")
            )
        }
        val observations = decodeRows(root, "observations", 2000).map { item ->
            val stampsJson = item.getJSONArray("stamps")
            // Each observation holds at most 3 stamps, and each compositionId is at most 64
            // characters.
            require(stampsJson.length() <= 3)
            val key = decodeKey(item)
            val stamps = (0 until stampsJson.length()).map { index ->
                val stamp = stampsJson.getJSONObject(index)
                val compositionId = stamp.getString("compositionId")
                require(compositionId.length <= 64)
                PinyinObservationStamp(compositionId, stamp.getLong("at"))
            }
            PinyinObservation(key, stamps)
        }
        val phrases = decodeRows(root, "phrases", 1000).map { item ->
            LearnedPinyinPhrase(
                key = decodeKey(item),
                learnedAt = item.getLong("learnedAt"),
                lastUsedAt = item.getLong("lastUsedAt"),
                acceptCount = item.getLong("acceptCount")
            )
        }
        // A version 1 document is never read for preferred, so it yields an empty map even if the
        // array is present.
        val preferred = if (schemaVersion == 1) {
            emptyMap()
        } else {
            decodeRows(root, "preferred", 1000).associate { item ->
                item.getString("input") to decodeKey(item)
            }
        }
        // When two rows share a stableKey, or two preferred rows share an input, associateBy and
        // associate keep the last one, so duplicates collapse silently.
        return PinyinLearningSnapshot(
            generation = root.getLong("generation"),
            revision = root.getLong("revision"),
            usage = usage.associateBy { it.key.stableKey },
            observations = observations.associateBy { it.key.stableKey },
            phrases = phrases.associateBy { it.key.stableKey },
            preferred = preferred
        )
    }

    private fun encodeKey(key: PinyinLearningKey): JSONObject {
        val syllables = JSONArray()
        key.syllables.forEach(syllables::put)
        return JSONObject().put("text", key.text).put("syllables", syllables)
    }

    /**
     * getJSONObject throws if any element is not an object.
     */
    private fun decodeRows(root: JSONObject, name: String, expected: Int): List<JSONObject> {
        val array = root.getJSONArray(name)
        require(array.length() <= expected)
        return (0 until array.length()).map(array::getJSONObject)
    }

    /**
     * Syllable count is checked before building the key, and text length plus isValid after. Keys
     * that PinyinLearningKey.from would reject fail here too.
     */
    private fun decodeKey(item: JSONObject): PinyinLearningKey {
        val array = item.getJSONArray("syllables")
        require(array.length() in 1..8)
        return PinyinLearningKey(
            text = item.getString("text"),
            syllables = (0 until array.length()).map(array::getString)
        ).also { require(it.text.length <= 32 && it.isValid()) }
    }
}
