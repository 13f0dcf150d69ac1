/*
 * Fetches vocabulary evidence pairs from the coordinator's content source when asked.
 */
package com.pelvavex.xiangdu.session

internal class VocabularyLoader(
    private val coordinator: DictationSessionCoordinator
) {
    suspend fun load(): List<Pair<String, String>> = coordinator.content.vocabularyEvidence()
}
