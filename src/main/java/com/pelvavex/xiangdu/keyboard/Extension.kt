/*
 * Holds a path, one suffix, an index into a suffix list, and a score.
 */
package com.pelvavex.xiangdu.keyboard

internal data class Extension(
                val path: InMemoryPinyinCandidateEngine.Path,
                val suffix: Suffix,
                val stream: List<Suffix>,
                val index: Int,
                val score: Double,
        )
