/*
 * Two feedback milestones; their day values decide which stages count as earlier.
 */
package com.ixdetix.domain

/** The feedback milestones, each tied to the day it applies from. */
enum class FeedbackStage(val day: Int) {
    DAY_14(14),
    DAY_45(45);
}
