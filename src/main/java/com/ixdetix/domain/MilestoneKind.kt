package com.ixdetix.domain

/** The kinds of personal milestone a user can reach. */
enum class MilestoneKind {
    /** The first smoke-free day of a streak. */
    FIRST_SMOKE_FREE_DAY,

    /** Seven consecutive smoke-free days. */
    FIRST_WEEK_SMOKE_FREE,

    /** Thirty consecutive smoke-free days. */
    FIRST_MONTH_SMOKE_FREE,

    /** Three hundred and sixty-five consecutive smoke-free days. */
    ONE_YEAR_SMOKE_FREE,

    /** A whole day of expected life newly reclaimed. */
    DAY_OF_LIFE_RECLAIMED,

    /** A whole week of expected life newly reclaimed. */
    WEEK_OF_LIFE_RECLAIMED,
}
