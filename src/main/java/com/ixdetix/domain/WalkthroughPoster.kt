package com.ixdetix.domain

/** One rendering of a walkthrough poster with its pixel size. */
data class WalkthroughPoster(
    val url: String,
    val width: Int,
    val height: Int,
)
