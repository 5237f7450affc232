/*
 * Renders the health-milestone area of the desktop app in one of three styles, and the controls
 * that choose among them. MilestoneStyleMenu, MilestoneStyleChoices and MilestoneStyleSettingsCard
 * all write the chosen MilestoneStyle to MilestoneStyleStore. HealthMilestonesCard and
 * HealthTimelineSection read that store and decide what to show: a checklist, a badge grid, or a
 * timeline. The private Checklist and Badges wrappers first work out the next milestone and the
 * earned badge ids from the domain objects, then pass them to the public renderers. Without
 * Premium, the renderers dim or lock most items but keep the next milestone in full view.
 */
package com.ixdetix.desktop.today

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material3.Card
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.SectionHeader
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.Badge
import com.ixdetix.domain.BadgeKind
import com.ixdetix.domain.Badges
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.HealthMilestone
import com.ixdetix.domain.HealthMilestones
import com.ixdetix.domain.MilestoneStyle
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.p
import com.ixdetix.format.i18n.t

/**
 * Every composable here reads the active style through this one read of MilestoneStyleStore.state,
 * so the menu, the cards and the choices all agree on which style is active.
 */
@Composable
private fun currentStyle(): MilestoneStyle = MilestoneStyleStore.state.value

/**
 * Each style has one icon, used both in the dropdown menu and in the radio list.
 */
val MilestoneStyle.icon: ImageVector
  get() = when (this) {
    MilestoneStyle.CHECKLIST -> Icons.Default.Checklist
    MilestoneStyle.TIMELINE -> Icons.Default.Timeline
    MilestoneStyle.BADGES -> Icons.Default.Apps
  }

/**
 * Each title goes through t for translation, like every other label in this file.
 */
val MilestoneStyle.title: String
  get() = when (this) {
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
  // Whether the dropdown is open is local to this composable, so each place that uses the menu has
  // its own open flag.
  var open by remember { mutableStateOf(false) }
  val current = currentStyle()

  // The Box wraps both the button and the menu, so the DropdownMenu is anchored to the button.
  Box {
    IconButton(
      onClick = { open = true },
      modifier = Modifier.semantics {
        // The Role.DropdownList role tells assistive tools that the icon button opens a list of
        // choices rather than acting at once.
        role = Role.DropdownList
      },
    ) {
      Icon(
        imageVector = Icons.Default.EmojiEvents,
        contentDescription = "Milestone display",
        modifier = Modifier.size(16.dp),
        tint = Theme.textSecondary,
      )
    }

    DropdownMenu(
      expanded = open,
      onDismissRequest = { open = false },
      containerColor = Theme.cardBackground,
    ) {
      // Every style gets a row, in declaration order; only the row equal to current is drawn as
      // selected.
      for (style in MilestoneStyle.entries) {
        val selected = style == current
        DropdownMenuItem(
          text = {
            Row(verticalAlignment = Alignment.CenterVertically) {
              Icon(
                style.icon,
                contentDescription = null,
                tint = if (selected) Theme.accent else Theme.textSecondary,
              )
              Spacer(Modifier.width(10.dp))
              Column {
                Text(
                  style.title,
                  fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                  color = Theme.textPrimary,
                )
                Text(style.caption, fontSize = 12.sp, color = Theme.textSecondary)
              }
            }
          },
          onClick = {
            open = false
            MilestoneStyleStore.set(style)
          },
          trailingIcon = {
            if (selected) {
              Icon(Icons.Default.Check, contentDescription = "Selected", tint = Theme.accent)
            } else {
              // Unselected rows get blank space where the check mark would be, so their text does
              // not take up the end of the row.
              Spacer(Modifier.width(18.dp))
            }
          },
        )
      }
    }
  }
}

/** The card's header: the title, with the style menu pushed to the end of the row. */
@Composable
private fun CardHeader() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(t("Your body"), color = Theme.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // A weighted spacer takes up all free width, which pushes the menu button to the far end
        // of the header.
        Spacer(Modifier.weight(1f))
        MilestoneStyleMenu()
    }
}

@Composable
fun HealthMilestonesCard(
    totalSmokeFreeDays: Int,
    isPremium: Boolean,
    moneyKept: Double? = null,
    cravingsBeaten: Int = 0,
    onOpenTimeline: () -> Unit,
) {
    // The style is read once, and only the matching body is composed.
    when (currentStyle()) {
        MilestoneStyle.CHECKLIST -> Checklist(totalSmokeFreeDays, isPremium, onOpenTimeline)
        // In the Timeline style this card draws nothing; HealthTimelineSection, which shows only
        // for TIMELINE, draws the timeline instead.
        MilestoneStyle.TIMELINE -> {}
        MilestoneStyle.BADGES -> Badges(totalSmokeFreeDays, isPremium, moneyKept, cravingsBeaten, onOpenTimeline)
    }
}

@Composable
private fun Checklist(
    totalSmokeFreeDays: Int,
    isPremium: Boolean,
    onOpenTimeline: () -> Unit,
) {
    // next can be null, which the renderer treats as "no milestone is the next one".
    val next = HealthMilestones.next(totalSmokeFreeDays)
    // The arguments are of different types, so this call goes to the public Checklist overload,
    // not back into this private one.
    Checklist(isPremium, totalSmokeFreeDays, next, Modifier.fillMaxWidth(), onOpenTimeline)
}

/**
 * These are the two detail lines shown only under the next milestone: its translated detail, then
 * a plural-aware count from HealthMilestones.daysRemaining.
 */
@Composable
private fun NextLines(milestone: HealthMilestone, totalSmokeFreeDays: Int) {
    Text(
        t(milestone.detail), color = Theme.textSecondary, fontSize = 13.sp,
    )
    Text(
        p(
            "%1\$d smoke-free days to go",
            HealthMilestones.daysRemaining(milestone, totalSmokeFreeDays),
        ),
        color = Theme.accentInk,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
    )
}


// The milestone badge card: the ids of every badge earned so far (days, money, cravings)
// together with the next health milestone, with "see all" opening the timeline.
@Composable
private fun Badges(
    totalSmokeFreeDays: Int,
    isPremium: Boolean,
    moneyKept: Double?,
    cravingsBeaten: Int,
    onOpenTimeline: () -> Unit,
) {
    // The next health milestone is used here only so that a free user can still see the body badge
    // tied to it.
    val next = HealthMilestones.next(totalSmokeFreeDays)
    // Badges.earned refers to the domain object; its results are reduced to a set of ids, so
    // repeated ids count once in the "earned" total.
    val earned = Badges.earned(
        totalSmokeFreeDays = totalSmokeFreeDays,
        moneyKept = moneyKept,
        cravingsBeaten = cravingsBeaten,
    ).map { it.id }.toSet()
    // The arguments are of different types, so this call goes to the internal Badges renderer
    // below, not back into this wrapper.
    Badges(earned, isPremium, next, onOpenTimeline)
}

// One badge CATEGORY's heading on the milestone card.
private val BadgeKind.heading: String
    get() = when (this) {
        BadgeKind.DAYS -> t("Smoke-free days")
        BadgeKind.BODY -> t("Your body")
        BadgeKind.MONEY -> t("Money kept")
        BadgeKind.CRAVINGS -> t("Cravings beaten")
    }

// The spoken title for a badge; body badges take their health milestone's title.
private val Badge.title: String
    get() = when (kind) {
        // Round day counts get named titles: 7 gives "1 week", 30 "1 month" and 365 "1 year". Any
        // other count, such as 14, falls back to "14 days".
        BadgeKind.DAYS -> when (threshold) {
            7 -> t("1 week")
            30 -> t("1 month")
            365 -> t("1 year")
            else -> t("%1\$d days", threshold)
        }

        // The badge takes its title from the milestone whose id matches healthMilestoneId. If no
        // milestone matches, the title is an empty string.
        BadgeKind.BODY -> HealthMilestones.all.firstOrNull { it.id == healthMilestoneId }
            ?.let { t(it.title) }.orEmpty()

        // The money threshold is shown as an amount in whole currency units, such as a threshold
        // of 100 formatted without decimals.
        BadgeKind.MONEY -> t("%1\$s kept", Format.money(threshold.toDouble(), wholeUnits = true))
        // A threshold of 1 gets its own wording; every other threshold uses the counted form.
        BadgeKind.CRAVINGS -> if (threshold == 1) {
            t("First craving beaten")
        } else {
            t("%1\$d cravings beaten", threshold)
        }
    }

// Each CATEGORY carries its own symbol.
private val Badge.icon: ImageVector
    get() = when (kind) {
        BadgeKind.DAYS -> Icons.Filled.CalendarMonth
        BadgeKind.BODY -> Icons.Filled.Favorite
        BadgeKind.MONEY -> Icons.Filled.Payments
        BadgeKind.CRAVINGS -> Icons.Filled.Air
    }

// ---- timeline ---------------------------------------------------------------------------

// Every health milestone measured against the user's current smoke-free streak, one row
// each; reached milestones and the next one are flagged for the row.
@Composable
fun HealthTimelineList(
    totalSmokeFreeDays: Int,
    smokeFreeDaysAscending: List<DayKey>,
) {
    // This is null when HealthMilestones.next returns null, and then no row is flagged as next.
    val nextId = HealthMilestones.next(totalSmokeFreeDays)?.id
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // A milestone counts as reached once the streak equals its requirement: with 30 days, a
        // milestone that needs 30 days is reached.
        HealthMilestones.all.forEachIndexed { i, m ->
            val reached = totalSmokeFreeDays >= m.smokeFreeDaysRequired
            TimelineRow(
                milestone = m,
                reached = reached,
                isNext = m.id == nextId,
                isLast = i == HealthMilestones.all.lastIndex,
                totalSmokeFreeDays = totalSmokeFreeDays,
                smokeFreeDaysAscending = smokeFreeDaysAscending,
            )
        }
    }
}


/** The Timeline's signature section: a "Your body" header with the style menu, then the recovery
 *  timeline card for Premium or the recovery card with the upgrade path for free.
 *  Renders nothing unless [MilestoneStyle.TIMELINE] is chosen. */
@Composable
fun HealthTimelineSection(
    totalSmokeFreeDays: Int,
    smokeFreeDaysAscending: List<DayKey>,
    isPremium: Boolean,
    onUpgrade: () -> Unit,
) {
    // The early return runs before any layout, so nothing at all is drawn unless the Timeline
    // style is active.
    if (currentStyle() != MilestoneStyle.TIMELINE) return
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { SectionHeader(t("Your body")) }
            MilestoneStyleMenu()
        }
        // Premium users get the full list inside a card. Free users get the recovery card, whose
        // timeline link goes to onUpgrade instead.
        if (isPremium) {
            Card(Modifier.fillMaxWidth()) { HealthTimelineList(totalSmokeFreeDays, smokeFreeDaysAscending) }
        } else {
            HealthRecoveryCard(totalSmokeFreeDays, allowsTimeline = false, onOpenTimeline = onUpgrade)
        }
    }
}


// Radio-style list of milestone styles, each shown with its icon, title and caption.
@Composable
fun MilestoneStyleChoices() {
    val current = currentStyle()
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each row is a full-width tile. The selected tile gets a 2 dp accent border; every other
        // tile gets a 1 dp divider border.
        MilestoneStyle.entries.forEach { style ->
            val selected = style == current
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Theme.cardBackground)
                    .border(
                        if (selected) 2.dp else 1.dp,
                        if (selected) Theme.accent else Theme.divider,
                        RoundedCornerShape(16.dp),
                    )
                    .clickable(role = Role.RadioButton) { MilestoneStyleStore.set(style) }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(style.icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = Theme.accent)
                Spacer(Modifier.width(14.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(style.title, color = Theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(style.caption, color = Theme.textSecondary, fontSize = 13.sp)
                }
                Spacer(Modifier.width(12.dp))
                if (selected) {
                    Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(24.dp), tint = Theme.accent)
                } else {
                    // An empty outlined circle stands in for the check icon, so unselected tiles
                    // look like plain radio buttons.
                    Box(Modifier.size(22.dp).clip(CircleShape).border(1.5.dp, Theme.divider, CircleShape))
                }
            }
        }
    }
}


// ───── PUBLIC API ──────────────────────────────────────────────────────────

/** Style card for Settings. Renders a picker plus a one-line
 *  description of the active style. */
@Composable
fun MilestoneStyleSettingsCard() {
    Card(Modifier.fillMaxWidth()) {
        // This reads the store directly instead of calling currentStyle, but it gets the same
        // value; the caption below follows whatever the menu sets.
        val style = MilestoneStyleStore.state.value
        Text(
            "STYLE",
            color = Theme.textSecondary,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.2.sp,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            style.caption,
            color = Theme.textSecondary,
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(12.dp))
        // Inline picker — a dropdown styled to match the theme
        MilestoneStyleMenu()
    }
}



/**
 * The milestone checklist: every health milestone with its marker and title, the detail
 * lines for the next milestone, and a link to the full timeline.
 */
@Composable
fun Checklist(
    isPremium: Boolean,
    totalSmokeFreeDays: Int,
    next: HealthMilestone?,
    modifier: Modifier = Modifier,
    onOpenTimeline: () -> Unit = {},
) {
    Card(modifier = modifier) {
        CardHeader()

        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Without Premium every milestone dims to 45%, except the next one.
            for (milestone in HealthMilestones.all) {
                // A milestone is reached when the streak is at least its requirement, so a
                // milestone already passed stays marked as reached.
                val isReached = totalSmokeFreeDays >= milestone.smokeFreeDaysRequired
                // If next is null, next?.id is null, so only a milestone with a null id could
                // count as next.
                val isNext = milestone.id == next?.id
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.alpha(if (isPremium || isNext) 1f else 0.45f),
                ) {
                    // A plain circle: outlined while pending (accent ring for the next one),
                    // filled with the accent colour once reached.
                    Box(
                        modifier = Modifier
                            .padding(top = 2.dp)
                            .size(18.dp)
                            .clip(CircleShape)
                            .then(
                                if (isReached) {
                                    // A reached milestone shows a filled accent circle, and the 2
                                    // dp ring is dropped.
                                    Modifier.background(Theme.accent)
                                } else {
                                    Modifier.border(
                                        2.dp,
                                        if (isNext) Theme.accent else Theme.divider,
                                        CircleShape,
                                    )
                                },
                            ),
                    )

                    Column {
                        Text(
                            text = t(milestone.title),
                            fontSize = 15.sp,
                            fontWeight = if (isNext) FontWeight.SemiBold else FontWeight.Normal,
                            color = if (isReached || isNext) Theme.textPrimary else Theme.textSecondary,
                        )
                        // The days-remaining lines appear under the next milestone only.
                        if (isNext) NextLines(milestone, totalSmokeFreeDays)
                    }
                }
            }
        }

        // A padding-only Spacer puts 10 dp of space between the list and the link.
        Spacer(Modifier.padding(top = 10.dp))
        // Without Premium the link is dimmed to 45%, but it is still clickable and still calls
        // onOpenTimeline.
        Text(
            text = t("See the full timeline"),
            modifier = Modifier
                .alpha(if (isPremium) 1f else 0.45f)
                .clickable(role = Role.Button, onClick = onOpenTimeline)
                .padding(vertical = 6.dp),
            color = Theme.accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}


@Composable
internal fun Badges(
    earned: Set<String>,
    isPremium: Boolean,
    next: HealthMilestone?,
    onOpenTimeline: () -> Unit,
) {
    Card {
        CardHeader()
        // The total is the size of Badges.all. For example, 5 ids earned out of 20 badges reads "5
        // of 20 earned".
        Text(
            text = t("%1\$d of %2\$d earned", earned.size, Badges.all.size),
            color = Theme.accentInk,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 6.dp, bottom = 10.dp),
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // There is one heading per BadgeKind, in declaration order. Each heading is marked as
            // a heading for accessibility, so screen readers can jump between groups.
            for (kind in BadgeKind.entries) {
                Text(
                    text = kind.heading,
                    color = Theme.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier =
                        Modifier
                            .padding(top = 4.dp)
                            .semantics { heading() },
                )
                // Badges keep the order of Badges.all within each group.
                val inKind = Badges.all.filter { it.kind == kind }
                // Each group is split into rows of three. For example, 7 badges give rows of 3, 3
                // and 1.
                for (rowBadges in inKind.chunked(3)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // weight(1f) gives three equal columns; a short row is padded
                        // with spacers so each cell keeps its 1/3 width.
                        rowBadges.forEach { badge ->
                            val isEarned = badge.id in earned
                            // Without premium, money badges are locked, and body badges stay
                            // locked unless earned or tied to the next health milestone.
                            val locked =
                                !isPremium &&
                                    (
                                        badge.kind == BadgeKind.MONEY ||
                                            (
                                                badge.kind == BadgeKind.BODY &&
                                                    !isEarned &&
                                                    badge.healthMilestoneId != next?.id
                                            )
                                    )
                            // Earned badges keep full opacity and an accent border. Locked badges
                            // fade to 0.4, and badges that are open but not yet earned fade to
                            // 0.6.
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center,
                                modifier =
                                    Modifier
                                        .weight(1f)
                                        .heightIn(min = 84.dp)
                                        .clip(RoundedCornerShape(14.dp))
                                        .background(Theme.background)
                                        .border(
                                            1.dp,
                                            if (isEarned) Theme.accent else Theme.divider,
                                            RoundedCornerShape(14.dp),
                                        ).alpha(
                                            when {
                                                // The checks run in order, so an earned badge shows
                                                // at full opacity even when it is also counted as
                                                // locked.
                                                isEarned -> 1f
                                                locked -> 0.4f
                                                else -> 0.6f
                                            },
                                        ).then(
                                            if (locked) {
                                                // Tapping a locked badge opens the timeline.
                                                Modifier.clickable(
                                                    role = Role.Button,
                                                    onClick = onOpenTimeline,
                                                )
                                            } else {
                                                // Unlocked badges get no click handler, so tapping
                                                // them does nothing.
                                                Modifier
                                            },
                                        ).padding(8.dp),
                            ) {
                                // Earned badges show their own icon; the rest show a lock.
                                val iconVector = if (isEarned) badge.icon else Icons.Filled.Lock
                                val iconTint = if (isEarned) Theme.accent else Theme.textSecondary
                                Icon(
                                    imageVector = iconVector,
                                    contentDescription = null,
                                    tint = iconTint,
                                )
                                Text(
                                    text = badge.title,
                                    color = if (isEarned) Theme.textPrimary else Theme.textSecondary,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    textAlign = TextAlign.Center,
                                    maxLines = 3,
                                )
                            }
                        }
                        // For a last row with one badge, this adds two weighted spacers so the
                        // badge stays one third wide instead of stretching across the row.
                        repeat(3 - rowBadges.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}
