/*
 * Immutable dictation counts, each zero unless given: samples captured, samples submitted and
 * segments finalized.
 */
package com.pelvavex.xiangdu.session

data class DictationProgress(
    val capturedSamples: Long = 0,
    val submittedSamples: Long = 0,
    val finalizedSegments: Int = 0,
)
