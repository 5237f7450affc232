/*
 * Shows a dialog for choosing the app's display language and saves the choice through
 * LanguagePreference. The dialog keeps its own state, `current`, seeded from
 * LanguagePreference.chosen(). Each row tap updates that state, stores the new choice and logs it
 * through Stats.tap and Stats.track. A null choice means following the computer's language, while
 * a language code pins that language. LanguageRow draws each option as a full-width radio-style
 * row that shows a check mark when selected.
 */
package com.ixdetix.desktop.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.LocalTapArea
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.format.i18n.t
import java.util.Locale

@Composable
fun LanguagePickerDialog(onDismiss: () -> Unit) {
    // Local copy of the stored choice, so the check mark moves as soon as a row is tapped;
    // remember keeps it across recompositions while the dialog stays open.
    var current by remember { mutableStateOf(LanguagePreference.chosen()) }
    // Everything inside the dialog, the Done button included, sees "settings" as the LocalTapArea
    // value.
    CompositionLocalProvider(LocalTapArea provides "settings") {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextLinkButton(t("Done"), onDismiss, tag = "language_done")
        },
        title = {
            Text(t("Language"))
        },
        text = {
            Column(
                Modifier.widthIn(min = 320.dp).heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // "Match this computer" clears the override (a null choice);
                // picking a code pins that language.
                LanguageRow(
                    name = t("Match this computer"),
                    selected = current == null,
                    onClick = {
                        Stats.tap("settings", "language_device")
                        current = null
                        LanguagePreference.choose(null)
                        Stats.track("language_changed", mapOf("language" to "device"))
                    },
                )
                // A row is selected when `current` equals its code exactly. The tap id swaps
                // hyphens for underscores, so the code "pt-BR" is logged as "language_pt_BR".
                for (code in LanguagePreference.codes) {
                    // Each language is named in its own language, with the
                    // first letter titlecased.
                    val locale = Locale.forLanguageTag(code)
                    // For example, the tag "fr" gives "français", which becomes "Français" after
                    // titlecasing.
                    val name = locale.getDisplayName(locale)
                        .replaceFirstChar { it.titlecase(locale) }
                    LanguageRow(
                        name = name,
                        selected = current == code,
                        onClick = {
                            Stats.tap("settings", "language_${code.replace("-", "_")}")
                            current = code
                            LanguagePreference.choose(code)
                            Stats.track("language_changed", mapOf("language" to code))
                        },
                    )
                }
                // This note sits under the list because the dialog only stores the choice and does
                // not switch the language on screen.
                Text(
                    t("Close and reopen The Long View to see the new language."),
                    Modifier.padding(top = 10.dp),
                    color = Theme.textSecondary,
                    fontSize = 12.sp,
                )
            }
        },
        containerColor = Theme.background,
    )
    }
}

/**
 * Draws one option, with its name on the left and, when selected, a check mark pushed to the right
 * by SpaceBetween.
 */
@Composable
private fun LanguageRow(name: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row is the click target, and Role.RadioButton gives it radio-button semantics for
    // accessibility services.
    Row(
        Modifier.fillMaxWidth()
            .clickable(role = androidx.compose.ui.semantics.Role.RadioButton, onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(name, color = Theme.textPrimary, fontSize = 15.sp)
        // Only the row whose value equals `current` gets the check; unselected rows show the name
        // alone.
        if (selected) {
            Icon(
                Icons.Filled.Check,
                contentDescription = null,
                tint = Theme.accent,
            )
        }
    }
}
