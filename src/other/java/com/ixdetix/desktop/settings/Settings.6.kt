/*
 * Renders the baseline life-table settings card and a searchable dialog for picking its country.
 * BaselineSection reads the current choice from AppModel and changes nothing itself: editing and
 * country picking go back to the caller through onEdit and onOpenCountryPicker.
 * CountryPickerDialog holds only its search text, filters the country list by display name, and
 * reports a region code, or null for the device default, through onPick. Showing and hiding the
 * dialog is left entirely to the caller's callbacks.
 */
package com.ixdetix.desktop.settings

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.Theme
import com.ixdetix.format.LifeTableChoiceDisplay

/**
 * Displays the country name, table name and a caption for the current life-table choice, plus an
 * Edit button and a long-press target.
 */
@Composable
fun BaselineSection(
    appModel: AppModel,
    onEdit: () -> Unit,
    onOpenCountryPicker: () -> Unit,
) {
    // Read on every recomposition rather than remembered, so the card shows whatever AppModel
    // returns at that moment.
    val choice = appModel.lifeTableChoice()
    val countryName = LifeTableChoiceDisplay.countryDisplayName(choice.regionCode, choice.countryName)

    Card {
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
            // One long-pressable table: tap does nothing (edit is explicit), hold picks a country.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Baseline Table",
                    color = Theme.foreground,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                OutlinedButton(onClick = onEdit) {
                    Text("Edit", color = Theme.foreground.copy(alpha = 0.8f))
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .pointerInput(Unit) {
                        // Keyed on Unit, so the gesture detector is started once and is not
                        // restarted when this composable recomposes.
                        detectTapGestures(onLongPress = { onOpenCountryPicker() })
                    }
                    .padding(vertical = 4.dp),
            ) {
                Text(
                    countryName,
                    color = Theme.primary,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Text(
                choice.tableName,
                color = Theme.foreground,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Baseline mortality table and starting life expectancy.",
                    color = Theme.foreground.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f),
                )
                HelpTip("life table")
            }
        }
    }
}

/**
 * Lists a device-default row followed by the countries that match the search text, and reports the
 * chosen region code.
 */
@Composable
fun CountryPickerDialog(
    currentRegionCode: String?,
    onPick: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // Remembered, so the typed query survives recomposition but starts empty each time the dialog
    // enters composition.
    val queryState = remember { mutableStateOf("") }
    // Each entry is a pair: first is the region code, used as the row key and the value passed to
    // onPick; second is the display name, used for the title and the search.
    val countries = remember { LifeTableChoiceDisplay.countriesForPicker() }
    val query = queryState.value
    // Recomputed only when the query or the list changes. A blank query such as "  " shows every
    // country, and "land" matches any name containing it in any case.
    val filtered = remember(query, countries) {
        if (query.isBlank()) countries
        else countries.filter { it.second.contains(query, ignoreCase = true) }
    }
    val deviceRegionName = remember { LifeTableChoiceDisplay.deviceRegionDisplayName() }

    // The only button is Cancel, which calls onDismiss. onPick does not call onDismiss, so closing
    // the dialog after a pick is up to the handler passed as onPick.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Cancel", color = Theme.primary) }
        },
        title = { Text("Select Country", color = Theme.foreground) },
        text = {
            Column(modifier = Modifier.heightIn(max = 460.dp)) {
                OutlinedTextField(
                    value = queryState.value,
                    onValueChange = { queryState.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Search countries", color = Theme.foreground.copy(alpha = 0.5f)) },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                )
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // Kept at the top whatever the filter, and selected when no region code is
                    // set.
                    item(key = "device-default") {
                        ListOption(
                            title = deviceRegionName,
                            isSelected = currentRegionCode == null,
                            onClick = { onPick(null) },
                        )
                    }
                    // Region codes serve as LazyColumn keys, so they must be unique and must not
                    // equal "device-default".
                    items(filtered, key = { it.first }) { option ->
                        ListOption(
                            title = option.second,
                            isSelected = currentRegionCode == option.first,
                            onClick = { onPick(option.first) },
                        )
                    }
                }
            }
        },
        containerColor = Theme.background,
    )
}
