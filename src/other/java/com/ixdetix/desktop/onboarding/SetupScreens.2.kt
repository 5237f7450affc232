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

@Composable
fun ReasonExamples(draft: OnboardingDraft, centeredWrap: Boolean = false) {
    // Read once per composition. It falls back to a no-op when no provider sets it.
    val streamTrack = LocalSetupTrack.current
    val examples = listOf(
        t(
            "To walk my daughter down the aisle"
        ),
        t("To see my kids grow up"),
        t("To hike without stopping"),
        t("For my health"),
        t("To breathe easier"),
        t("To save for a trip"),
        t("For my partner"),
        t("To feel in control")
    )
    // Remembered so a pending pick survives recomposition. Null means no dialog is shown.
    val pending = remember { mutableStateOf<String?>(null) }
    // Wrapped in one lambda so both layouts render the same chips with the same state.
    val content: @Composable () -> Unit = {
        examplesChips(examples, streamTrack, draft, pending)
    }
    if (centeredWrap) {
        // FlowRow so the chips wrap and center instead of scrolling horizontally.
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement =
                Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Receives the FlowRow scope along with the chip content.
            flowChipsContent(content, this)
        }
    } else {
        // Single horizontally scrolling row of chips.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) { content() }
    }
    val example = pendingReason(pending)
    // The dialog is composed only for a non-null example. Dismissing it passes null to setPending.
    if (example != null) {
        AlertDialog(
            onDismissRequest = { setPending(pending, null) },
            confirmButton = {
                exampleDialogConfirm(streamTrack, draft, example, pending)
            },
            dismissButton = { exampleDialogDismiss(streamTrack, pending) },
            title = { Text(t("Use this as your reason?")) },
        )
    }
}
