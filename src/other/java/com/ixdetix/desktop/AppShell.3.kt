/*
 * Draws sidebar navigation entries. SidebarItem passes a Tab's icon and label to SidebarRow, which
 * draws the row and styles it from isSelected. The caller owns the selection state and gets each
 * click through onClick.
 */
package com.ixdetix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows one Tab as a sidebar row.
 */
@Composable
private fun SidebarItem(tab: Tab, isSelected: Boolean, onClick: () -> Unit) {
    SidebarRow(tab.icon, tab.label, isSelected, onClick)
}

/// One selectable sidebar entry: an icon and a single-line label, highlighted
/// with the accent colour while selected.
@Composable
private fun SidebarRow(
    icon: ImageVector,
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // A selected row gets the accent at 14% opacity; an unselected row has no fill.
    val bg = if (isSelected) Theme.accent.copy(alpha = 0.14f) else Color.Transparent
    // The icon tint and the text colour share this one value, so both switch together.
    val content = if (isSelected) Theme.accentInk else Theme.textSecondary
    // Keyed on label, so the semantics lambda is rebuilt only when the label changes, and the row
    // is announced by its label.
    val rowDescription = remember<SemanticsPropertyReceiver.() -> Unit>(label) {
        { contentDescription = label }
    }
    // The clip comes before the background so the fill follows the rounded corners. The padding
    // comes after selectable, so the padded area also takes clicks.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .selectable(
                selected = isSelected,
                onClick = onClick,
                role = Role.RadioButton,
            )
            .semantics(properties = rowDescription)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The description is null because the row's semantics already carry the label.
        Icon(icon, contentDescription = null, tint = content)
        // The label never wraps, so it stays on one line even when it is too long to fit.
        Text(
            label,
            color = content,
            fontSize = 15.sp,
            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
            softWrap = false,
            maxLines = 1,
        )
    }
}
