/*
 * Renders a settings card that offers two exports, a CSV day log and a JSON backup, and shows the
 * outcome of the last save beneath them. A tap on either row goes to requestExport. That sends
 * free users to the upgrade prompt, or calls export for premium users. export opens a native save
 * dialog and writes the text off the UI thread, then passes a translated status message back
 * through onResult into the card's result state.
 */
package com.ixdetix.desktop.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.SectionHeader
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

import java.awt.FileDialog
import java.awt.Frame
import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Export: the day spreadsheet and a full backup, each one tap away.
 */
@Composable
fun ExportSection(appModel: AppModel) {
    // Read at composition, this flag both dims the rows and decides where their taps go.
    val isPremium = appModel.capabilities.allowsExport
    val scope = rememberCoroutineScope()
    // Holds the latest save message; null shows nothing, and it survives recomposition only while
    // the card stays composed.
    var result by remember { mutableStateOf<String?>(null) }

    Card {
        SectionHeader(t("Export your data"))
        Text(
            t("A spreadsheet of your day-by-day log, and a full copy of your data to keep. Sync is what moves your check-ins between devices."),
            color = Theme.textSecondary,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
        )

        // Locked rows still take taps, so free users reach the upgrade prompt.
        ExportRow(
            title = t("Day log"),
            subtitle = t("CSV spreadsheet"),
            icon = Icons.Filled.TableChart,
            locked = !isPremium
        ) {
            // The CSV text is built inside the tap handler, so it is produced fresh on every tap,
            // before requestExport checks premium.
            requestExport(isPremium, appModel, scope, { result = it },
                defaultName = t("The Long View log.csv"),
                content = appModel.exportLedgerCsv()
            )
        }
        // The backup text is built during composition, and when it is null the whole backup row is
        // left out.
        appModel.exportBackupJson()?.let { backup ->
            ExportRow(
                title = t("Full backup"),
                subtitle = t("JSON file"),
                icon = Icons.Filled.Description,
                locked = !isPremium
            ) {
                requestExport(isPremium, appModel, scope, { result = it },
                    defaultName = t("The Long View backup.json"),
                    content = backup
                )
            }
        }
        // A message stays until another save completes; cancelling the dialog leaves the old one
        // showing.
        result?.let {
            Text(it, color = Theme.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

@Composable
private fun ExportRow(
    title: String,
    subtitle: String,
    icon: ImageVector,
    locked: Boolean = false,
    onClick: () -> Unit
) {
    // Alpha only changes how the row looks and does not disable clicking.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (locked) 0.45f else 1f)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative, so it has no content description; the title text carries the
        // meaning.
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = Theme.accent)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Theme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = Theme.textSecondary, fontSize = 12.sp)
        }
    }
}

private fun export(
    scope: CoroutineScope,
    onResult: (String) -> Unit,
    defaultName: String,
    content: String?
) {
    // Null content ends quietly, with no dialog and no message.
    if (content == null) return
    scope.launch {
        // A save-mode FileDialog blocks its calling thread until closed, so showing it and writing
        // the file both run on the IO dispatcher.
        val saved = withContext(Dispatchers.IO) {
            val dialog = FileDialog(null as Frame?, t("Export"), FileDialog.SAVE)
            dialog.file = defaultName
            dialog.isVisible = true
            val name = dialog.file
            val dir = dialog.directory
            dialog.dispose()
            // A null name or directory means the dialog was dismissed, which gives null and no
            // message.
            if (name == null || dir == null) return@withContext null
            // Any exception from the write becomes the generic failure text, and a successful save
            // reports just the file name.
            runCatching { File(dir, name).writeText(content) }.fold(
                onSuccess = { t("Saved %1\$s.", name) },
                onFailure = { t("That file could not be saved. Try again, or pick another folder.") }
            )
        }
        // This runs back in the launching scope's context once withContext returns.
        if (saved != null) onResult(saved)
    }
}

/** Premium runs the save dialog; free shows the upgrade prompt instead. */
private fun requestExport(
    isPremium: Boolean,
    appModel: AppModel,
    scope: CoroutineScope,
    onResult: (String) -> Unit,
    defaultName: String,
    content: String?
) {
    // Free users reach the upgrade flow tagged with the "export" feature key, and content is not
    // used.
    if (isPremium) export(scope, onResult, defaultName, content)
    else appModel.requestUpgrade(feature = "export")
}
