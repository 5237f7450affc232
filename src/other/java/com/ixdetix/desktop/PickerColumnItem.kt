/*
 * Draws one row of a generic picker column, turning each item into a label through display and
 * highlighting the row equal to selected. A click runs tapChoose, then onSelect with the row's
 * value. Unlike the day row, it closes nothing and has square corners.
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

internal class PickerColumnItem(
    private val items: List<Any>,
    private val selected: Any,
    private val display: (Any) -> String,
    private val tapChoose: () -> Unit,
    private val onSelect: (Any) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val value = items[index]
        val isSelected = value == selected
        val text = display(value)
        val fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
        val color = if (isSelected) Theme.onAccent else Theme.textPrimary
        val rowModifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) Theme.accent else Theme.background)
        // The lambda is rebuilt only when a callback or the row's value changes.
        val onClick = remember(tapChoose, onSelect, value) {
            {
                tapChoose()
                onSelect(value)
            }
        }
        // Padding follows background in the chain, so the highlight and click target cover the
        // padded area.
        Text(
            text = text,
            modifier = rowModifier
                .selectable(selected = isSelected, role = Role.RadioButton, onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            color = color,
            fontSize = 14.sp,
            fontWeight = fontWeight
        )
    }
}
