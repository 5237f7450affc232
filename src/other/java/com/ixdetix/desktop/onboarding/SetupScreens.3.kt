/*
 * Renders a setup row that shows a label and its current value, and opens a dropdown of options
 * when tapped. Tap events go to a callback from a composition local, which calls trackSetupEvent
 * by default. The menu's shown-or-hidden state is remembered once per row and shared by the row
 * click, the dismiss handler and pickerMenuContent.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme

// Callback the setup rows report their tap events to.
private val LocalSetupTrack = compositionLocalOf<(String) -> Unit> { { trackSetupEvent(it) } }

/**
 * Tapping the row reports "<tap>_open" and then opens the menu. For example, tap "units" reports
 * "units_open".
 */
@Composable
private fun PickerRow(
    label: String,
    value: String,
    options: List<Pair<String, () -> Unit>>,
    tap: String,
) {
    // Whether the dropdown menu is currently shown.
    val open = remember { mutableStateOf(false) }
    // Callers can supply a different callback to this composition local, so the row can report
    // taps somewhere other than trackSetupEvent.
    val track = LocalSetupTrack.current
    // Remember the handlers so recompositions don't churn the clickable captures.
    val onOpen = remember(track, tap) {
        { track("${tap}_open"); open.value = true }
    }
    // This needs no keys because it only writes open, which stays the same object for as long as
    // the row exists.
    val onDismiss = remember { { open.value = false } }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(onClick = onOpen)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the label all the leftover width, which pushes the value and arrow to
        // the end of the row.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = Theme.textPrimary,
            fontSize = 16.sp,
        )
        // DropdownMenu is placed relative to its parent, so this Box anchors the menu to the value
        // area and not to the whole row.
        Box(contentAlignment = Alignment.TopStart) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = value, color = Theme.accent, fontSize = 16.sp)
                Icon(
                    imageVector = Icons.Filled.ArrowDropDown,
                    contentDescription = null,
                    tint = Theme.accent,
                )
            }
            // The menu is shown while open is true. Tapping outside it or pressing back calls
            // onDismiss, which hides it again.
            DropdownMenu(
                expanded = open.value,
                onDismissRequest = onDismiss,
            ) {
                // This gets the same tracker, tap key and open state, so it can report choices and
                // close the menu.
                pickerMenuContent(options, track, tap, open)
            }
        }
    }
}
