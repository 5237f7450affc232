/*
 * Draws one row of a lazy picker column holding items of any type. The item at the index is
 * compared with the selected value and turned into text by the display function. It is drawn full
 * width with accent colours and semibold weight when selected. Clicking the row only passes the
 * item to the select callback and changes no other state.
 */
package com.ixdetix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class PickerColumnItemContent(
    private val items: List<Any?>,
    private val selected: Any?,
    private val display: (Any?) -> String,
    private val onSelect: (Any?) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val value = items[index]
        // Equality decides selection, so a null selected value highlights every null item in the
        // list.
        val isSelected = value == selected
        // The select action is remembered per callback and value, so recomposition reuses it.
        Text(
            text = display(value),
            modifier = Modifier
                .fillMaxWidth()
                .background(if (isSelected) Theme.accent else Theme.background)
                .selectable(
                    selected = isSelected,
                    role = Role.RadioButton,
                    onClick = remember(onSelect, value) { PickerColumnSelectAction(onSelect, value) },
                )
                .padding(horizontal = 14.dp, vertical = 8.dp),
            color = if (isSelected) Theme.onAccent else Theme.textPrimary,
            fontSize = 14.sp,
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}
