/*
 * Pairs a walkthrough video with posters and picks the one nearest a viewport's aspect.
 */
package com.ixdetix.domain

import kotlin.math.abs
import kotlin.math.ln

/**
 * A video + its rendered poster(s). The poster is chosen per the viewport's aspect at runtime.
 * `posters` may be empty, in which case the single `poster` is used instead.
 */
data class WalkthroughVideoEntry(
    val video: String,
    val poster: String?,
    val posters: List<WalkthroughPoster> = emptyList(),
) {
    /** Pick the rendered poster whose aspect is nearest the viewport's (log-ratio). Falls back to `poster`. */
    fun bestPoster(aspect: Double): String? {
        // Non-positive or non-finite aspects would make the log score undefined.
        if (aspect <= 0 || !aspect.isFinite() || posters.isEmpty()) return poster
        // Log-ratio treats twice too wide the same as twice too tall; 1920x1080 (1.78) against 1.5
        // scores about 0.17.
        val best = posters.minByOrNull { abs(ln(it.width.toDouble() / it.height / aspect)) }
        return best?.url ?: poster
    }
}
