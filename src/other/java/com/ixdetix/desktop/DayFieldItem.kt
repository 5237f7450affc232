/*
 * Draws one row of a lazy list of days. The row's day is compared with the current day to pick its
 * weight, text colour and accent background. A click runs tapChoose, then onPick with the row's
 * day, then sets the shared isOpen state to false, so whoever reads isOpen collapses the list. One
 * instance holds the list and callbacks, and invoke is called per item with the index the lazy
 * list supplies.
 */
package com.ixdetix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.domain.DayKey
import com.ixdetix.format.Format

internal class DayFieldItem(
    private val items: List<DayKey>,
    private val day: DayKey,
    private val tapChoose: () -> Unit,
    private val onPick: (DayKey) -> Unit,
    private val isOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val value = items[index]
        // If no entry equals day, no row is highlighted.
        val isSelected = value == day
        val text = Format.fullDayLabel(value)
        val fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
        val color = if (isSelected) Theme.onAccent else Theme.textPrimary
        val rowModifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (isSelected) Theme.accent else Theme.background)
        // Keyed on the callbacks and the row's day, so the click lambda is rebuilt only when one
        // of them changes.
        val onClick = remember(tapChoose, onPick, value) {
            {
                // tapChoose runs before the new day is reported.
                tapChoose()
                onPick(value)
                // Close the day list once a day has been picked
                isOpen.value = false
            }
        }
        // Padding comes after clip and background in the chain, so the rounded highlight and click
        // area include it.
        Text(
            text = text,
            modifier = rowModifier
                .selectable(selected = isSelected, role = Role.RadioButton, onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            color = color,
            fontSize = 14.sp,
            fontWeight = fontWeight
        )
    }
}
