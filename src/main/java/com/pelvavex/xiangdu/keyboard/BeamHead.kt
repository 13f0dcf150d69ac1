package com.pelvavex.xiangdu.keyboard

/** The next path of one ranked stream in the beam queue, with the score it competes on. */
internal class BeamHead(
    val stream: List<InMemoryPinyinCandidateEngine.Path>,
    val index: Int,
    val score: Double,
) {
    val path get() = stream[index]
    val group get() = path.confidenceGroup
}
