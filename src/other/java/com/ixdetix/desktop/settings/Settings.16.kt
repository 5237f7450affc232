package com.ixdetix.desktop.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t
import kotlin.Pair

/**
 * Region picker. onPick gets an ISO country code, or null to follow the device's region; the
 * Cancel button and dismissing the dialog only call onDismiss.
 */
@Composable
fun CountryPickerDialog(
    currentRegionCode: String?,
    onPick: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    val query = remember { mutableStateOf("") }

    // Display name of the region this device reports, if it reports one.
    val deviceRegionName: String? =
        remember {
            // A blank country gives null, and that hides the device row.
            java.util.Locale
                .getDefault()
                .country
                .takeIf { it.isNotBlank() }
                ?.let { java.util.Locale("", it).displayCountry }
        }

    // ISO countries known to the JVM, sorted by display name.
    val allCountries: List<Pair<String, String>> =
        remember {
            java.util.Locale
                .getISOCountries()
                .map { code -> code to (java.util.Locale("", code).displayCountry.ifBlank { code }) }
                .sortedBy { (_, name) -> name }
        }

    val filtered =
        remember(query.value, allCountries) {
            // Trimming makes a whitespace-only query show the full list, which matches the isBlank
            // check on the device row.
            val q = query.value.trim()
            if (q.isEmpty()) {
                allCountries
            } else {
                // Only display names are searched, not codes, so typing "DE" matches names
                // containing "de" rather than that code.
                allCountries.filter { (_, name) -> name.contains(q, ignoreCase = true) }
            }
        }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(t("Choose region"), color = Theme.textPrimary) },
        text = {
            Column {
                val controlShape = Theme.controlShape
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    placeholder = { Text(t("Search by country name")) },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true,
                    shape = controlShape,
                    colors =
                        OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Theme.textPrimary,
                            unfocusedTextColor = Theme.textPrimary,
                            focusedContainerColor = Theme.background,
                            unfocusedContainerColor = Theme.background,
                            cursorColor = Theme.accent,
                            focusedBorderColor = Theme.accent,
                            unfocusedBorderColor = Theme.divider,
                        ),
                )

                // The list is capped at 360dp and scrolls, which keeps the dialog a fixed height.
                Column(
                    modifier =
                        Modifier
                            .heightIn(max = 360.dp)
                            .verticalScroll(rememberScrollState()),
                ) {
                    // "Use this device's region" is offered only while the search
                    // field is empty and the device reports a region.
                    if (deviceRegionName != null && query.value.isBlank()) {
                        CountryPickerRow(
                            name = t("Use this device's region"),
                            subtitle = deviceRegionName,
                            isSelected = currentRegionCode == null,
                            onClick = { onPick(null) },
                        )
                        HorizontalDivider(color = Theme.divider)
                    }
                    // Stored codes are compared ignoring case, so a lowercase saved code still
                    // marks its row as selected.
                    filtered.forEach { (code, name) ->
                        CountryPickerRow(
                            name = name,
                            subtitle = null,
                            isSelected = currentRegionCode?.equals(code, ignoreCase = true) == true,
                            onClick = { onPick(code) },
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(t("Cancel")) }
        },
        containerColor = Theme.background,
    )
}
