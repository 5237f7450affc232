/*
 * Shows a small rounded trigger with the current milestone style's title and opens a dropdown
 * listing every MilestoneStyle entry. The current style is read from MilestoneStyleStore and a
 * choice is written back through MilestoneStyleStore.set. Whether the menu is open is kept only in
 * local remembered state. Clicking the trigger opens the menu, and picking an entry or dismissing
 * it closes it again.
 */
package com.ixdetix.desktop.today

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.MilestoneStyle
import com.ixdetix.format.i18n.t

/** Compact dropdown menu for picking the milestone style. */
@Composable
fun MilestoneStyleMenu() {
    // Read once per composition; the trigger label, the bold weight and the check mark all compare
    // against this one value.
    val style = MilestoneStyleStore.style
    // Remembered, so the open flag survives recomposition but starts false again whenever this
    // menu re-enters composition; each instance has its own flag.
    var open by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Trigger button
        Row(
            Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(Theme.surface2, RoundedCornerShape(8.dp))
                .border(BorderStroke(0.5.dp, Theme.separator), RoundedCornerShape(8.dp))
                .clickable { open = true }
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .semantics { contentDescription = t("Milestone style") },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows the title of the style read above, not of any entry being hovered in the menu.
            Text(
                style.title,
                color = Theme.textPrimary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(8.dp))
            // Decorative arrow; the Row's semantics description gives the trigger its accessible
            // name.
            Text(
                "▾",
                color = Theme.textSecondary,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Dismissing without choosing only resets the open flag, so the stored style is left
        // unchanged.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
        ) {
            // Entries appear in enum declaration order; only the one equal to the current style
            // gets semibold text and a check icon, while the others get no leading icon at all.
            MilestoneStyle.entries.forEach { s ->
                DropdownMenuItem(
                    text = {
                        Text(
                            s.title,
                            color = Theme.textPrimary,
                            fontWeight = if (s == style) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    },
                    onClick = {
                        MilestoneStyleStore.set(s)
                        open = false
                    },
                    leadingIcon = if (s == style) {
                        { Icon(Icons.Filled.Check, contentDescription = null, tint = Theme.textPrimary) }
                    } else null,
                )
            }
        }
    }
}
