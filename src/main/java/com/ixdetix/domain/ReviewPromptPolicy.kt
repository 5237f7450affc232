package com.ixdetix.domain

object ReviewPromptPolicy {
    // The milestones that may prompt for a review.
    private val PROMPTABLE = mapOf(
        MilestoneKind.FIRST_SMOKE_FREE_DAY to ReviewPromptEvent.FIRST_SMOKE_FREE_DAY,
        MilestoneKind.FIRST_WEEK_SMOKE_FREE to ReviewPromptEvent.FIRST_WEEK_SMOKE_FREE,
    )

    /// Qualifying moments: the first reduction, then those among [newMilestones],
    /// in that order, leaving out any already in [alreadyAsked].
    /// Corrections prompt nothing.
    fun qualifyingEvents(
        newMilestones: List<Milestone>,
        isFirstReduction: Boolean,
        isCorrection: Boolean,
        alreadyAsked: Set<ReviewPromptEvent>,
    ): List<ReviewPromptEvent> {
        // A correction yields nothing, even when it is also the first reduction.
        if (isCorrection) return emptyList()
        val out = mutableListOf<ReviewPromptEvent>()
        if (isFirstReduction && ReviewPromptEvent.FIRST_REDUCTION !in alreadyAsked) {
            out += ReviewPromptEvent.FIRST_REDUCTION
        }
        for (milestone in newMilestones) {
            // Milestone kinds missing from PROMPTABLE never prompt. Only alreadyAsked filters, so
            // a kind repeated in newMilestones is listed again.
            val event = PROMPTABLE[milestone.kind] ?: continue
            if (event !in alreadyAsked) out += event
        }
        return out
    }
}
