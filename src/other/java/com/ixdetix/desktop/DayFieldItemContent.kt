/*
 * Draws one row of a lazy list of days. The item at the given index is cast to a day key and
 * compared with the current day. It is then shown as full-width text with rounded corners, and
 * uses accent colours and semibold weight when it matches. Clicking the row runs a pick action
 * that reports that day and then closes the open flag.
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

class DayFieldItemContent(
    private val items: List<Any?>,
    private val day: DayKey,
    private val onPick: (DayKey) -> Unit,
    private val isOpen: MutableState<Boolean>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every list element must be a DayKey, or this cast throws; an index outside the list also
        // throws.
        val candidate = items[index] as DayKey
        // Selection is plain equality, so any duplicate of the current day in the list is
        // highlighted too.
        val isSelected = candidate == day
        // The click action is remembered per callback and candidate, so recomposing with the same
        // pair reuses one action object.
        Text(
            text = Format.fullDayLabel(candidate),
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(if (isSelected) Theme.accent else Theme.background)
                .selectable(
                    selected = isSelected,
                    role = Role.RadioButton,
                    onClick = remember(onPick, candidate) { DayFieldPickAction(onPick, candidate, isOpen) },
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
            color = if (isSelected) Theme.onAccent else Theme.textPrimary,
            fontSize = 14.sp,
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
