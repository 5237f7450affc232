/*
 * Shows a fixed list of translated example reasons as chips and asks for confirmation in a dialog
 * once one is picked. A remembered pending value links the chips to the dialog: the chip helper
 * receives it, and the dialog shows only while reading it gives a non-null example. Both the chips
 * and the dialog buttons get the tracking callback and the draft.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixdetix.format.i18n.t

// Supplies the setup tracking callback; does nothing unless provided.
val LocalSetupTrack = compositionLocalOf<(String) -> Unit> { {} }
