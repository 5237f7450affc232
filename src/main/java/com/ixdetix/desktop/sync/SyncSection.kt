/*
 * Builds the sync settings card from what AppModel reports. SyncSection first checks whether this
 * install may sync and otherwise shows only the locked card. When sync is allowed, it reads the
 * sync status on each recomposition, and that status picks what appears under the sync button: a
 * field for entering a recovery code, or the device's own code behind a reveal link. The typed
 * text, the error message and the revealed flag are local remembered state, so they reset whenever
 * their composable leaves the composition. Every action goes through appModel: requestUpgrade,
 * syncNow and useRecoveryCode.
 */
package com.ixdetix.desktop.sync

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.SectionHeader
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t
import com.ixdetix.sync.SyncOutcome
import com.ixdetix.sync.SyncStatus
import com.ixdetix.sync.SyncStatusText

/**
 * The sync settings card: the current status, a manual sync, and the recovery code.
 *
 * When this install may not sync, a locked card is shown instead.
 */
@Composable
fun SyncSection(appModel: AppModel) {
    // Sync is not allowed here; the locked card offers an upgrade instead.
    if (!appModel.capabilities.allowsCrossDeviceSync) {
        // The fixed string "sync" is passed as the source of the upgrade request.
        LockedSyncSection(onUpgrade = { appModel.requestUpgrade(source = "sync") })
        // Returning early means no part of the unlocked card is composed for this install.
        return
    }

    val status = appModel.syncStatus
    // Only the button label depends on this flag, and the click handler still calls syncNow.
    val syncing = status == SyncStatus.Syncing

    Card {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionHeader(t("Sync"))

            // The status line is built from both the status and the last sync time, so it changes
            // whenever either value changes.
            Text(
                SyncStatusText.sentence(status, appModel.lastSyncedAt),
                color = Theme.textSecondary,
                fontSize = 13.sp
            )

            TextLinkButton(
                text = if (syncing) t("Syncing...") else t("Sync now"),
                onClick = { appModel.syncNow() },
                tag = "sync_now"
            )

            // When sync asks for the recovery code, it can be typed in here; otherwise
            // this device's code can be revealed on request.
            val recoveryCode = appModel.recoveryCode()
            // The code prompt is checked first, so it takes the place of the disclosure even when
            // this device already has a code. When neither case holds, nothing is shown below the
            // sync button.
            if (isAskingForCode(status)) {
                RecoveryCodeEntry(appModel)
            } else if (recoveryCode != null) {
                RecoveryCodeDisclosure(recoveryCode)
            }
        }
    }
}

/**
 * What the sync card looks like when this install may not sync: a short description
 * and a button that asks for an upgrade.
 */
@Composable
private fun LockedSyncSection(onUpgrade: () -> Unit) {
    Card {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionHeader(t("Sync"))

            Text(
                t("Your check-ins follow you between the devices you use."),
                color = Theme.textSecondary,
                fontSize = 13.sp
            )

            // The alpha value only dims the button. It stays clickable and still calls onUpgrade.
            PrimaryButton(
                text = t("Enable sync"),
                onClick = onUpgrade,
                modifier = Modifier.fillMaxWidth().alpha(0.45f),
                tag = "sync_turn_on"
            )
        }
    }
}

/** Whether sync is stuck until a recovery code is entered, or the one entered was wrong. */
private fun isAskingForCode(status: SyncStatus): Boolean =
    status is SyncStatus.Trouble &&
        (status.outcome == SyncOutcome.NeedsRecoveryCode || status.outcome == SyncOutcome.WrongRecoveryCode)

/**
 * Lets a person type in the recovery code when sync asks for it.
 */
@Composable
private fun RecoveryCodeEntry(appModel: AppModel) {
    // This state lives only while the entry is composed. If the status moves away from asking for
    // a code, the typed text is dropped.
    var typed by remember { mutableStateOf("") }
    var problem by remember { mutableStateOf<String?>(null) }

    // Any edit clears the error message, so it never stays visible next to text it was not about.
    OutlinedTextField(
        value = typed,
        onValueChange = { typed = it; problem = null },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(t("Recovery code")) },
        placeholder = { Text(t("Six groups of four characters")) },
        singleLine = true,
        shape = Theme.controlShape,
        textStyle = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace),
        colors = Theme.outlinedFieldColors()
    )

    // useRecoveryCode reports with a Boolean whether the code was accepted. The button is disabled
    // while the field is empty or only whitespace, so blank input never reaches that call.
    PrimaryButton(
        text = t("Use this code"),
        onClick = {
            val accepted = appModel.useRecoveryCode(typed)
            if (accepted) {
                // Clearing the field after the code is accepted means it does not stay on screen.
                typed = ""
                problem = null
            } else {
                // Every rejection shows this same format message, whatever reason useRecoveryCode
                // had for returning false.
                problem = t("That does not look like a recovery code. A recovery code is 24 characters in six groups of four.")
            }
        },
        enabled = typed.isNotBlank(),
        tag = "recovery_code_use"
    )

    // The message line only appears after a rejected attempt and before the next edit.
    problem?.let {
        Text(
            it,
            color = Theme.textSecondary,
            fontSize = 13.sp
        )
    }
}

/**
 * This device's recovery code, hidden until asked for.
 *
 * Shown, it is selectable so it can be copied.
 */
@Composable
private fun RecoveryCodeDisclosure(recoveryCode: String) {
    // This starts as false each time the disclosure enters the composition, so the code is hidden
    // again after the card has shown the entry field in its place.
    var revealed by remember { mutableStateOf(false) }

    if (!revealed) {
        TextLinkButton(
            text = t("Show recovery code"),
            onClick = { revealed = true },
            tag = "recovery_code_show"
        )
        // While the code is hidden, only the reveal link is composed.
        return
    }

    // The selection container lets the code be selected and copied.
    SelectionContainer {
        Text(
            recoveryCode,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Theme.background)
                .padding(12.dp)
                .semantics { contentDescription = t("Your recovery code") },
            color = Theme.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace
        )
    }
    Text(
        t("This code is the only thing that can open your history. Every other device you use needs the code once."),
        color = Theme.textSecondary,
        fontSize = 13.sp
    )
    // This warning text is a shared constant from SyncStatusText rather than a translated literal.
    Text(SyncStatusText.RECOVERY_CODE_LAST_RESORT, color = Theme.textSecondary, fontSize = 13.sp)
    // Hiding the code only resets the local flag and does not change anything in appModel.
    TextLinkButton(
        text = t("Hide code"),
        onClick = { revealed = false },
        tag = "recovery_code_hide"
    )
}
