/*
 * Shows a modal that compares a replay's draft settings with its snapshot and asks whether to keep
 * the draft. Each time it composes, the change rows are rebuilt by comparing the two field by
 * field, so the list always matches the current draft. A photo header with the reason appears only
 * when the image loads. Every way out calls replay.onDone(false). Only the keep button calls
 * replay.save(draft), and it does so before onDone.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

/**
 * Replay save dialog: shows the optional photo with the reason, the list of
 * changes made during the replay, and lets the user either keep the changes
 * or keep the old settings.
 */
@Composable
fun ReplaySaveDialog(replay: Replay) {
    // Dismissing the dialog from outside its content ends it the same way as "Keep my old
    // settings": no save and no Stats tap.
    Dialog(onDismissRequest = { replay.onDone(false) }) {
        val draft = replay.draft
        val s = replay.snapshot
        // Rows of (icon, title, detail) describing what the replay changed.
        val rows = buildList<Triple<ImageVector, String, String>> {
            // Only the draft name is trimmed before the comparison. A draft of " Ana " against a
            // snapshot of "Ana" adds no row. A draft that trims to blank is shown as "No name".
            if (draft.name.trim() != s.name)
                add(Triple(Icons.Filled.Person, "Renamed",
                    draft.name.trim().ifBlank { "No name" }))
            // Both unit codes are looked up by code in the list for the current platform locale. A
            // code not found in that list shows as "Kilograms", so the detail reads "old label →
            // new label".
            if (draft.unit != s.unit)
                add(Triple(renaissance.ui.icons.ruler(), "Volume unit",
                    "${activityUnits(Locale.current.platformLocale)
                        .find { it.code == s.unit }?.labelPlural ?: "Kilograms"} → " +
                        "${activityUnits(Locale.current.platformLocale)
                            .find { it.code == draft.unit }?.labelPlural ?: "Kilograms"}"))
            // The old and new time zones both go through tzDisplayLabel, so the row shows "old →
            // new".
            if (draft.tz != s.tz)
                add(Triple(renaissance.ui.icons.clock(), "Hours",
                    "${tzDisplayLabel(s.tz)} → ${tzDisplayLabel(draft.tz)}"))
            // Only the new week start is shown, because a boolean change has just one possible
            // previous value.
            if (draft.startMonday != s.startMonday)
                add(Triple(renaissance.ui.icons.calendar(), "Week start",
                    if (draft.startMonday) "Monday" else "Sunday"))
            // The whole prefs value is compared, so a difference in any of its fields adds this
            // row. The detail depends only on enabled and send: a disabled draft shows "Off"
            // whatever its send value.
            if (draft.prefs != s.prefs) add(Triple(
                Icons.Filled.Email, "Daily update",
                when {
                    !draft.prefs.enabled -> "Off"
                    draft.prefs.send == DailyPrefs.Send.WHEN_ACTIVE -> "On-goals won't push the streak"
                    else -> "Silence won't push the streak"
                }
            ))
        }
        // remember keeps the bitmap across recompositions, so the file is read once each time the
        // dialog enters composition. A null result leaves out the whole header.
        val photo: ImageBitmap? = remember { ImageFile.read("longview_reference_v1") }
        val shape = RoundedCornerShape(28.dp)
        // The card is capped at 460 by 600 dp and scrolls when longer. clip comes before
        // background, so the background is painted inside the rounded shape.
        Column(
            modifier = Modifier.widthIn(max = 460.dp).heightIn(max = 600.dp)
                .clip(shape).background(Theme.background)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (photo != null) {
                Box(
                    modifier = Modifier.fillMaxWidth().height(140.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        photo, contentDescription = null,
                        modifier = Modifier.matchParentSize(),
                        contentScale = ContentScale.Crop
                    )
                    // A 40% black scrim sits between the photo and the white reason text so the
                    // text stays readable on any image.
                    Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.40f)))
                    // The reason only ever appears over the photo. With no photo, it is not shown
                    // at all.
                    if (draft.reason.isNotBlank()) {
                        Text(draft.reason.trim(),
                            color = Color.White, fontSize = 20.sp,
                            fontFamily = FontFamily.Serif, textAlign = TextAlign.Center,
                            modifier = Modifier.padding(horizontal = 20.dp))
                    }
                }
            }
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(t("Keep your changes?"), color = Theme.textPrimary, fontSize = 24.sp,
                    fontFamily = FontFamily.Serif, textAlign = TextAlign.Center)
                // An empty list shows this message, but both buttons stay so the dialog can still
                // be closed.
                if (rows.isEmpty()) {
                    Text(t("Nothing changed."),
                        color = Theme.textSecondary, textAlign = TextAlign.Center)
                }
                rows.forEach { (icon, title, detail) ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier.size(40.dp).clip(CircleShape)
                                .background(Theme.accent.copy(alpha = 0.14f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(icon, contentDescription = null,
                                modifier = Modifier.size(20.dp), tint = Theme.accent)
                        }
                        // weight(1f) gives the text column the space left in the row, which keeps
                        // the check icon at the right edge even with long detail text.
                        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                            Text(title, color = Theme.textPrimary, fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold)
                            if (detail.isNotBlank()) {
                                Text(detail, color = Theme.textSecondary, fontSize = 12.sp)
                            }
                        }
                        Icon(Icons.Filled.CheckCircle, contentDescription = null,
                            modifier = Modifier.size(20.dp), tint = Theme.accent)
                    }
                }
                // The draft is saved first and then onDone(false) closes the dialog, the same
                // closing call that every other exit uses.
                PrimaryButton(t("Keep my changes"), onClick = {
                    Stats.tap("walkthrough_replay", "keep_changes")
                    replay.save(draft); replay.onDone(false)
                })
                // Keeping the old settings just skips save, so nothing from the draft is written.
                TextLinkButton(t("Keep my old settings"), onClick = {
                    Stats.tap("walkthrough_replay", "keep_old_settings")
                    replay.onDone(false)
                })
            }
        }
    }
}
