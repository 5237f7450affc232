/*
 * Holds two tiny slots for the install-link step: the sent tag and placeholder text.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ixdetix.desktop.Theme
import com.ixdetix.format.InstallLinkCopy

/**
 * The "Sent" tag slot of the install-link step.
 */
@Composable
private fun SentTagSlot() {
    SentTag()
}
