package com.ixdetix.domain

/** A personal milestone that has newly been reached. */
data class Milestone(
    val kind: MilestoneKind,
    /** Day or week number for reclaimed-life milestones; 1 for streak milestones. */
    val count: Int,
)
