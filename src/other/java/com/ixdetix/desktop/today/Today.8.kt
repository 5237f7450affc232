package com.ixdetix.desktop.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.PhotoInk
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.format.i18n.t

// This file shows part of the Today screen's top-level declarations: semantics
// descriptions for the hero and ink toggle, and the reason-caption dialog's
// save, button-row and text-field content. The members used here, declared in
// other parts, are:
//   private fun reasonCaptionText(text: MutableState<String>): String
//   private fun setReasonCaptionText(text: MutableState<String>, s: String)

/**
 * Screen-reader name for the "your reason" hero: the reason itself, or the invitation
 * when no caption has been written.
 */
private fun SemanticsPropertyReceiver.heroCaptionDescription(caption: String?) {
    // Only null falls back to the invitation; an empty caption is passed through as is.
    val shown = caption ?: t("Why you're doing this")
    // The dollar sign is escaped so Kotlin doesn't treat it as a template, and the positional
    // placeholder lets a translation move the reason.
    contentDescription = t("Your reason: %1\$s", shown)
}

// ── The ink toggle

/** Tells screen readers which ink the text over the photo uses. */
private fun SemanticsPropertyReceiver.inkDescription(ink: PhotoInk) {
    // Any ink other than LIGHT is announced as dark.
    contentDescription = if (ink == PhotoInk.LIGHT) t("Text over the photo: light") else t("Text over the photo: dark")
}

// ── The one-place dimmer

private fun SemanticsPropertyReceiver.dimPhotoDescription() {
    contentDescription = t("Dim the photo")
}

// ── Your reason caption

/** Save the reason caption by handing the typed text to the callback. */
@Composable
private fun ReasonCaptionSaveButton(
    onSave: (String) -> Unit,
    text: MutableState<String>,
) {
    // Read the state only at click time, not while composing what the button looks like, so
    // the read can't register an observation.
    val save = remember(onSave) { { onSave(reasonCaptionText(text)) } }
    // The lambda is rebuilt only when onSave changes, so the button keeps the same click handler
    // across recompositions.
    TextLinkButton(t("Save"), save)
}

/** The dismiss-side buttons: Clear calls [onClear], Cancel calls [onDismiss]. */
@Composable
private fun ReasonCaptionDialogButtons(
    onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        TextLinkButton(
            label = t("Clear"),
            onClick = onClear,
        )
        // Cancel sits after Clear in the row, 12 dp apart.
        TextLinkButton(
            label = t("Cancel"),
            onClick = onDismiss,
        )
    }
}

/** The caption field, with a line of guidance above it. */
@Composable
private fun ReasonCaptionDialogField(text: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            text = t("A few words for the moments that get hard. Leave it blank for the standard line."),
            color = Theme.textSecondary,
            fontSize = 13.sp,
        )
        // Unlike the save button, the field reads the caption while composing, so each edit
        // redraws it; changes go back through setReasonCaptionText.
        OutlinedTextField(
            value = reasonCaptionText(text),
            onValueChange = remember { { value -> setReasonCaptionText(text, value) } },
            placeholder = {
                Text(
                    text = t("One sentence you'd thank yourself for later."),
                    fontSize = 14.sp,
                )
            },
            singleLine = true,
        )
    }
}
