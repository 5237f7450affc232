package com.ixdetix.domain

/**
 * A "Finish setup" suggestion.
 */
enum class FinishSetupItem { OTHER_HABITS, MILESTONES, VOICE, WIDGETS }
