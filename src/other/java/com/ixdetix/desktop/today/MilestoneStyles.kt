package com.ixdetix.desktop.today

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.MilestoneStyle
import com.ixdetix.format.i18n.t

/**
 * The style this returns is the one the menu marks as selected.
 */
@Composable
private fun currentStyle(): MilestoneStyle = MilestoneStyleStore.state.value

/**
 * Every `when` on `MilestoneStyle` here has no `else`, so adding a style will not compile until it
 * also gets an icon, a title and a caption.
 */
val MilestoneStyle.icon: ImageVector
  get() = when (this) {
    MilestoneStyle.CHECKLIST -> Icons.Default.Checklist
    MilestoneStyle.TIMELINE -> Icons.Default.Timeline
    MilestoneStyle.BADGES -> Icons.Default.Apps
  }

val MilestoneStyle.title: String
  get() = when (this) {
    // Titles and captions go through `t`, so they show in the active language.
    MilestoneStyle.CHECKLIST -> t("Checklist")
    MilestoneStyle.TIMELINE -> t("Timeline")
    MilestoneStyle.BADGES -> t("Badges")
  }

/** Where the achievements show, in one line. */
val MilestoneStyle.caption: String
  get() = when (this) {
    MilestoneStyle.CHECKLIST -> t("A list on Today, ticked as you reach each one")
    MilestoneStyle.TIMELINE -> t("A dated timeline in History")
    MilestoneStyle.BADGES -> t("A row of badges on Today")
  }

/**
 * A compact button that opens a menu for switching the milestone style.
 */
@Composable
fun MilestoneStyleMenu() {
  // Menu visibility is kept only while this composable stays composed. Dismissal closes the menu
  // without changing the style.
  var open by remember { mutableStateOf(false) }
  val current = currentStyle()

  Box {
    IconButton(
      onClick = { open = true },
      modifier = Modifier.semantics {
        // Tells accessibility services that this button opens a list of choices.
        role = Role.DropdownList
      },
    ) {
      Icon(
        imageVector = Icons.Default.EmojiEvents,
        contentDescription = "Milestone display",
        modifier = Modifier.size(16.dp),
        tint = Theme.cardIcon,
      )
    }

    DropdownMenu(
      expanded = open,
      onDismissRequest = { open = false },
      containerColor = Theme.cardBackground,
    ) {
      // Menu items follow the declaration order of the enum.
      for (style in MilestoneStyle.entries) {
        // Only the style equal to the current one gets the accent icon, the semibold title and the
        // check mark.
        val selected = style == current
        DropdownMenuItem(
          text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
              Icon(
                style.icon,
                contentDescription = null,
                tint = if (selected) Theme.accent else Theme.cardIcon,
              )
              Spacer(Modifier.width(10.dp))
              Column {
                Text(
                  style.title,
                  fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                  color = Theme.primaryText,
                )
                Text(style.caption, style = Theme.label, color = Theme.secondaryText)
              }
            }
          },
          onClick = {
            open = false
            MilestoneStyleStore.select(style)
          },
          trailingIcon = {
            if (selected) {
              Icon(Icons.Default.Check, contentDescription = "Selected", tint = Theme.accent)
            } else {
              // Keeps the trailing slot filled on unselected rows, so their layout stays close to
              // the row that shows the check mark.
              Spacer(Modifier.width(18.dp))
            }
          },
        )
      }
    }
  }
}
