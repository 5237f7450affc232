package com.ixdetix.desktop.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.SectionHeader
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.EntitlementTier
import com.ixdetix.format.i18n.t

/**
 * Switches appModel between the FREE and PREMIUM tiers through updateEntitlementTier.
 */
@Composable
private fun DeveloperSection(
    appModel: AppModel,
) {
    Card {
        SectionHeader(t("Developer"))
        Text(
            text = t("Local-only switch for testing the premium experience before purchases exist. Doesn't touch billing."),
            color = Theme.textSecondary,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 14.dp),
        )
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            // List order sets left-to-right position, and index plus count give the first and last
            // buttons their rounded outer corners.
            val options = listOf(
                t("Classic") to EntitlementTier.FREE,
                t("Premium") to EntitlementTier.PREMIUM,
            )
            // The highlight is read from appModel.entitlementTier on each recomposition, so it
            // follows the model rather than the last click.
            options.forEachIndexed { index, (label, tier) ->
                SegmentedButton(selected = appModel.entitlementTier == tier,
                    onClick = { appModel.updateEntitlementTier(tier) },
                    shape = SegmentedButtonDefaults.itemShape(index = index, count = options.size),
                    colors = SegmentedButtonDefaults.colors(
                        activeContainerColor = Theme.accent, activeContentColor = Theme.onAccent,
                        inactiveContainerColor = Theme.background, inactiveContentColor = Theme.textPrimary,
                    ),
                    label = { Text(label, fontSize = 13.sp) })
            }
        }
    }
}

/**
 * Lets the user correct the recorded baseline; saving hands the edited value
 * to the app model and closes the sheet.
 */
@Composable
private fun BaselineEditSheet(
    appModel: AppModel,
    initialValue: Double,
    onDismiss: () -> Unit,
) {
    // Keyless remember seeds the draft from initialValue only once; a later initialValue does not
    // reset it while the dialog stays open.
    var value by remember { mutableDoubleStateOf(initialValue) }
    // Only the confirm button calls correctBaseline; a back press, an outside tap or Cancel calls
    // onDismiss and drops the draft.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PrimaryButton(t("Save correction"), onClick = {
                appModel.correctBaseline(value)
                onDismiss()
            })
        },
        dismissButton = {
            TextLinkButton(t("Cancel"), onDismiss)
        },
        text = {
            Column {
                NumberSelectorRow(
                    value = value,
                    onValueChange = { value = it },
                )
                NumberSelectorRow(
                    value = value,
                    onValueChange = { value = it },
                )
            }
        },
    )
}
