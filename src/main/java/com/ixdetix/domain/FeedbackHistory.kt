package com.ixdetix.domain

/** Feedback state: whether feedback was [sent] or [declined], which [shownStages] have been shown, and whether the push is
 * [pushDone]. */
data class FeedbackHistory(
    val sent: Boolean = false,
    val declined: Boolean = false,
    val shownStages: Set<FeedbackStage> = emptySet(),
    val pushDone: Boolean = false
) {
    /** Records that [stage] was shown, marking it and every earlier stage as shown; the other fields stay as they are. */
    fun recordingShown(stage: FeedbackStage): FeedbackHistory =
        copy(
            shownStages = shownStages + FeedbackStage.entries.filter { it.day <= stage.day }
        )
}
