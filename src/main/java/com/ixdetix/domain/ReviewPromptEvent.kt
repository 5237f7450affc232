package com.ixdetix.domain

/** The kinds of moment that may ask an engaged user for a store review. */
enum class ReviewPromptEvent {
    /**
     * This has no milestone; qualifyingEvents adds it from its own flag.
     */
    FIRST_REDUCTION,
    FIRST_SMOKE_FREE_DAY,
    FIRST_WEEK_SMOKE_FREE,
}
