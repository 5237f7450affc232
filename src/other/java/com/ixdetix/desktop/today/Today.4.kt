package com.ixdetix.desktop.today

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.PhotoInk
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

// Reason-photo controls: a spinner while loading, a row with scrim slider and ink toggle
// once a photo is set, otherwise a card that invites picking one.
@Composable
fun ReasonPhotoControls(
    hasPhoto: Boolean,
    isLoading: Boolean,
    errorText: String?,
    onPick: () -> Unit,
    scrim: Float,
    onScrimChange: (Float) -> Unit,
    ink: PhotoInk,
    onInkChange: (PhotoInk) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Order matters: loading is checked first, so the spinner replaces the controls even when
        // a photo is already set.
        when {
            // A fixed 56dp box holds the spinner centred across the full width.
            isLoading -> Box(modifier = Modifier.fillMaxWidth().height(56.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Theme.accent)
            }
            hasPhoto -> Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The left icon always matches the current ink and the one after the slider shows
                // the other, so the pair swaps when the ink flips. Both are decorative, so they
                // have no description.
                Icon(imageVector = if (ink == PhotoInk.LIGHT) Icons.Filled.LightMode else Icons.Filled.DarkMode,
                    contentDescription = null, modifier = Modifier.size(18.dp), tint = Theme.textSecondary)
                // Scrim strength over the photo, from none to full.
                Slider(
                    value = scrim,
                    onValueChange = onScrimChange,
                    valueRange = 0f..1f,
                    colors = SliderDefaults.colors(
                        thumbColor = Theme.accent,
                        activeTrackColor = Theme.accent,
                        inactiveTrackColor = Theme.divider,
                    ),
                    modifier = Modifier.weight(1f).semantics {
                        // The slider has no visible label, so this gives screen readers a name for
                        // it.
                        contentDescription = t("Photo dimming")
                    },
                )
                Icon(imageVector = if (ink == PhotoInk.LIGHT) Icons.Filled.DarkMode else Icons.Filled.LightMode,
                    contentDescription = null, modifier = Modifier.size(18.dp), tint = Theme.textSecondary)
                InkToggle(ink, onInkChange)
                // This is the only clickable icon in the row, so it alone gets a description and a
                // button role.
                Icon(imageVector = Icons.Filled.AddAPhoto, contentDescription = t("Change your reason photo"),
                    modifier = Modifier.size(20.dp).clickable(role = Role.Button, onClick = onPick), tint = Theme.accent)
            }
            else -> Column(modifier = Modifier.fillMaxWidth().clip(Theme.cardShape).background(Theme.cardBackground)
                    .clickable(role = Role.Button, onClick = onPick).padding(horizontal = 20.dp, vertical = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The texts below already say what the card does, so the icon has no description
                // of its own.
                Icon(imageVector = Icons.Filled.AddAPhoto, contentDescription = null, modifier = Modifier.size(30.dp), tint = Theme.accent)
                Text(t("Add a photo of your reason"), color = Theme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(t("Someone, something, or a note to yourself."), color = Theme.textSecondary, fontSize = 12.sp, textAlign = TextAlign.Center)
            }
        }
        // The error sits below whichever state is shown, including the spinner; null shows
        // nothing.
        if (errorText != null) Text(errorText, color = Theme.warm, fontSize = 12.sp)
    }
}
