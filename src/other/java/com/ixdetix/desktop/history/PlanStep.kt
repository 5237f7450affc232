/*
 * Holds one numbered plan step, its start and end DayKey and its limit.
 */
package com.ixdetix.desktop.history

import com.ixdetix.domain.DayKey

private data class PlanStep(val index: Int, val start: DayKey, val end: DayKey, val limit: Int)
