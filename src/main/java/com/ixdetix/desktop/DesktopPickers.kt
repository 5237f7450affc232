/*
 * Provides the desktop's time-of-day and day pickers as Compose widgets. Each field keeps a local
 * open flag and shows a Popup only while that flag is true. The time path runs from TimeOfDayField
 * through TimePickerPopup, which holds one PickedTime shared by the three PickerColumn lists of
 * TimeColumns; on confirm it reads the 24-hour hour and minute back out. DayField builds its list
 * of days with daysBetweenInclusive and closes its popup after a pick. Both popups draw their
 * content inside PopupCard.
 */
package com.ixdetix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.DayKeyService
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t
import java.util.Locale

/**
 * A labelled time-of-day value; clicking it opens [TimePickerPopup],
 * and a confirmed pick is reported to [onChange] as "HH:mm".
 */
@Composable
fun TimeOfDayField(
    title: String,
    caption: String,
    value: String,
    tag: String? = null,
    onChange: (String) -> Unit,
) {
    // Local to this field, so each TimeOfDayField opens and closes its own popup independently.
    var isOpen by remember { mutableStateOf(false) }
    val tap = rememberTap(tag)
    // Keyed on tap, so the click handler stays the same lambda across recompositions until the tap
    // recorder changes; it records the tap before opening.
    val openPicker: () -> Unit = remember(tap) { { tap(); isOpen = true } }

    Column {
        if (title.isNotEmpty()) {
            Text(title, color = Theme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
        if (caption.isNotEmpty()) {
            Text(
                caption,
                color = Theme.textSecondary,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
            )
        }
        Text(
            Format.timeOfDayLabel(value),
            color = Theme.accent,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clickable(role = Role.DropdownList, onClick = openPicker)
                .padding(vertical = 4.dp),
        )
    }

    if (isOpen) {
        // A value that parseTimeOfDay cannot read yields null, and the picker then starts at
        // 20:00; for example, an empty value opens at hour 20, minute 0.
        val parsed = DayKeyService.parseTimeOfDay(value)
        val hour = parsed?.hour ?: 20
        val minute = parsed?.minute ?: 0

        // The popup is composed only while isOpen is true, so each opening creates a fresh
        // PickedTime seeded from the current value.
        TimePickerPopup(
            initialHour = hour,
            initialMinute = minute,
            onDismiss = remember { { isOpen = false } },
            onConfirm = remember(onChange) {
                { h: Int, m: Int ->
                    onChange(String.format(Locale.US, "%02d:%02d", h, m))
                    // The value is reported first, then the popup closes. Locale.US with %02d
                    // gives fixed two-digit ASCII fields, so h=9 and m=5 become "09:05".
                    isOpen = false
                }
            },
        )
    }
}

/**
 * The remember call has no keys, so the initial hour, minute and minute list are read only on
 * first composition; later changes to these arguments are ignored until the caller leaves
 * composition.
 */
@Composable
fun rememberPickedTime(
    initialHour: Int,
    initialMinute: Int,
    minutes: List<Int> = (0..59).toList(),
): PickedTime = remember {
    PickedTime(initialHour, initialMinute, minutes)
}

/** The Hour / Min / AM-PM scroll-column row. */
@Composable
fun TimeColumns(
    time: PickedTime,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each column reads from the shared PickedTime and writes the picked value back into it,
        // so the three columns together make up one time.
        PickerColumn(
            label = t("Hour"),
            values = (1..12).toList(),
            selected = time.hour12,
            onSelect = { time.hour12 = it },
            display = { it.toString() },
        )
        // Only the minutes in time.minutes are offered. A current minute outside that list
        // highlights no row.
        PickerColumn(
            label = t("Min"),
            values = time.minutes,
            selected = time.minute,
            onSelect = { time.minute = it },
            display = { it.toString().padStart(2, '0') },
        )
        // The AM/PM column has an empty label, so PickerColumn draws no header over it; false
        // lists first as AM and true second as PM.
        PickerColumn(
            label = "",
            values = listOf(false, true),
            selected = time.isPm,
            onSelect = { time.isPm = it },
            display = { if (it) t("PM") else t("AM") },
        )
    }
}

/**
 * A popup with hour, minute and AM/PM columns. "Set time" reports the
 * picked 24-hour hour and minute to [onConfirm]; a Delete button is
 * shown only when [onDelete] is given.
 */
@Composable
fun TimePickerPopup(
    initialHour: Int,
    initialMinute: Int,
    onDismiss: () -> Unit,
    onConfirm: (hour: Int, minute: Int) -> Unit,
    minutes: List<Int> = listOf(0, 15, 30, 45),
    onDelete: (() -> Unit)? = null,
) {
    // With the default quarter-hour list, PickedTime snaps an initialMinute such as 10 to the
    // nearest row, 15.
    val time = rememberPickedTime(initialHour, initialMinute, minutes)

    // Clicking outside the popup or otherwise dismissing it runs the same onDismiss as Cancel, so
    // nothing is reported.
    Popup(onDismissRequest = onDismiss) {
        PopupCard {
            Text(t("Set time"), color = Theme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)

            TimeColumns(time, modifier = Modifier.padding(top = 14.dp))

            Row(modifier = Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                // The buttons sit right-aligned in the order Delete, Cancel, Set time, and Delete
                // appears only when a handler is passed.
                if (onDelete != null) {
                    TextLinkButton(t("Delete"), onClick = onDelete, tag = "time_delete")
                }
                TextLinkButton(t("Cancel"), onClick = onDismiss, tag = "time_cancel")
                // The hour and minute are read when the button is clicked, not when the lambda is
                // built, so the values reported are the latest picks.
                PrimaryButton(
                    t("Set time"),
                    modifier = Modifier.widthIn(min = 100.dp),
                    tag = "time_set",
                    onClick = remember(onConfirm, time) { { onConfirm(time.hour24, time.minute) } },
                )
            }
        }
    }
}

@Composable
private fun <T> PickerColumn(
    label: String,
    values: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    display: (T) -> String,
) {
    // Every row click records this tap before the selection changes.
    val chosenTap = rememberTap("time_choose")
    // Start scrolled so the selected value sits one row below the top.
    val listState = rememberLazyListState((values.indexOf(selected) - 1).coerceAtLeast(0))

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        if (label.isNotEmpty()) {
            Text(label, color = Theme.textSecondary, fontSize = 11.sp, modifier = Modifier.padding(bottom = 4.dp))
        }
        // rememberLazyListState uses its starting index only on first composition, so selecting a
        // value later does not scroll the list. For example, selected index 5 starts at row 4,
        // index 0 starts at 0 after coercion, and a value not in the list (indexOf returns -1)
        // also starts at 0.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .heightIn(max = 160.dp)
                .width(76.dp)
                .clip(Theme.controlShape)
                .border(1.dp, Theme.divider, Theme.controlShape),
        ) {
            // Selection is decided by equals, so the highlighted row is whichever item equals
            // selected.
            items(values) { value ->
                val isSelected = value == selected
                Text(
                    display(value),
                    color = if (isSelected) Theme.accent else Theme.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.DropdownList, onClick = { chosenTap(); onSelect(value) })
                        .padding(vertical = 6.dp),
                )
            }
        }
    }
}

/**
 * A styled day label; clicking it opens a popup listing every day
 * between [earliestDay] and [latestDay] by its full label. Picking a
 * day fires [onPick] and closes the popup.
 */
@Composable
fun DayField(
    title: String,
    day: DayKey,
    earliestDay: DayKey,
    latestDay: DayKey,
    /** Lists the days newest-first when true, oldest-first otherwise. */
    newestFirst: Boolean = true,
    /** Optional tap tag for the day label. */
    tag: String? = null,
    onPick: (DayKey) -> Unit,
) {
    // The popup below exists only while this flag is true; it is cleared on dismiss and after a
    // pick.
    var isOpen by remember { mutableStateOf(false) }
    val openTap = rememberTap(tag)
    // Separate recorders: opening the list uses the caller's tag, and choosing a day always uses
    // "date_choose".
    val chosenTap = rememberTap("date_choose")

    Column {
        Text(title, color = Theme.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        Text(
            Format.fullDayLabel(day),
            color = Theme.accent,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clickable(role = Role.DropdownList, onClick = { openTap(); isOpen = true })
                .padding(vertical = 6.dp),
        )
    }

    if (isOpen) {
        // Computed once per range instead of on every recomposition.
        val days = remember(earliestDay, latestDay) {
            daysBetweenInclusive(earliestDay, latestDay)
        }

        Popup(onDismissRequest = { isOpen = false }) {
            PopupCard {
                Text(t("Choose a date"), color = Theme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)

                LazyColumn(
                    modifier = Modifier.heightIn(max = 280.dp).widthIn(min = 220.dp).padding(top = 10.dp),
                ) {
                    // asReversed gives a reversed view of the remembered list rather than building
                    // a new one. With newestFirst, latestDay is listed at the top.
                    val displayed = if (newestFirst) days.asReversed() else days
                    items(displayed) { candidate ->
                        val isSelected = candidate == day
                        // The currently picked day is not clickable, so choosing it again neither
                        // fires onPick nor closes the popup. A different day fires onPick, then
                        // the popup closes.
                        Text(
                            Format.fullDayLabel(candidate),
                            color = if (isSelected) Theme.accent else Theme.textPrimary,
                            fontSize = 14.sp,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(
                                    enabled = !isSelected,
                                    role = Role.Button,
                                    onClick = {
                                        chosenTap()
                                        onPick(candidate)
                                        isOpen = false
                                    },
                                )
                                .padding(vertical = 8.dp, horizontal = 4.dp),
                        )
                    }
                }
            }
        }
    }
}

/** Every calendar day from [from] through [through], oldest first;
 *  just [from] when [from] is after [through]. */
private fun daysBetweenInclusive(from: DayKey, through: DayKey): List<DayKey> {
    // Uses DayKey ordering. A reversed range gives a one-element list, so the popup always has at
    // least one entry.
    if (from > through) return listOf(from)
    val result = mutableListOf<DayKey>()
    var cursor = from
    // The loop stops only when cursor equals through, after adding it. For example, from the 1st
    // through the 3rd it collects three days, and equal bounds give a single day.
    while (true) {
        result.add(cursor)
        if (cursor == through) break
        cursor = DayKeyService.addingDays(1, cursor)
    }
    return result
}

/**
 * Clipping comes before background and border so both follow the card shape. The padding is
 * applied last, so it spaces the content inside the border.
 */
@Composable
private fun PopupCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .clip(Theme.cardShape)
            .background(Theme.cardBackground)
            .border(1.dp, Theme.divider, Theme.cardShape)
            .padding(18.dp),
        content = content,
    )
}
