/*
 * Shows a titled, sideways-scrolling row of chips for choosing how soon the app locks again, with
 * one chip per AppLockRelock value. The label extension supplies each chip's translated text. The
 * picker keeps no state of its own: it highlights the chip equal to selection and passes taps to
 * onSelect, so the caller must store the new value for the highlight to move.
 */
package com.ixdetix.desktop.lock

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.QuickSelectChip
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.AppLockRelock
import com.ixdetix.format.i18n.t

/**
 * The when has no else branch, so adding an AppLockRelock value will not compile until it gets a
 * label here.
 */
val AppLockRelock.label: String
    get() = when (this) {
        AppLockRelock.IMMEDIATELY -> t("Immediately")
        AppLockRelock.AFTER_ONE_MINUTE -> t("1 min")
        AppLockRelock.AFTER_FIVE_MINUTES -> t("5 min")
        AppLockRelock.AFTER_FIFTEEN_MINUTES -> t("15 min")
        AppLockRelock.AFTER_ONE_HOUR -> t("1 hour")
    }

@Composable
fun LockAfterPicker(
    selection: AppLockRelock,
    modifier: Modifier = Modifier,
    onSelect: (AppLockRelock) -> Unit,
) {
    Column(modifier = modifier) {
        Text(
            text = t("Lock after"),
            color = Theme.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        // Scrolling lets chips that overflow a narrow width stay reachable.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Chips follow the enum's declaration order, so reordering the entries reorders the
            // row.
            AppLockRelock.entries.forEach { option ->
                QuickSelectChip(
                    label = option.label,
                    selected = selection == option,
                    onClick = { onSelect(option) },
                )
            }
        }
    }
}
