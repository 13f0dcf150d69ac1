/*
 * Returns the coordinator's content vocabulary evidence as string pairs, unchanged.
 */
package com.pelvavex.xiangdu.session

internal suspend fun loadVocabularyEvidence(coordinator: DictationSessionCoordinator): List<Pair<String,String>> = coordinator.content.vocabularyEvidence()
