/*
 * Holds the chosen milestone style as Compose state, read once from user preferences on first use
 * and saved by each set.
 */
package com.ixdetix.desktop.today

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.ixdetix.domain.MilestoneStyle
import java.util.prefs.Preferences

/**
 * The chosen milestone style, held once and kept in the user's preferences.
 */
object MilestoneStyleStore {

    private val prefs: Preferences by lazy {
        Preferences.userRoot().node("com/ixdetix/desktop/display")
    }

    private const val KEY = "milestoneStyle"

    val state: MutableState<MilestoneStyle> by lazy {
        // A failed or missing read passes null to MilestoneStyle.from.
        mutableStateOf(MilestoneStyle.from(runCatching { prefs.get(KEY, null) }.getOrNull()))
    }

    fun set(style: MilestoneStyle) {
        state.value = style
        // A failed save is ignored, and the state still changes.
        runCatching { prefs.put(KEY, style.rawValue) }
    }
}
