package com.ixdetix.desktop.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.HabitIcon
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.domain.ExtraHabit
import com.ixdetix.domain.Habit
import com.ixdetix.domain.MoneySaved
import com.ixdetix.format.i18n.t

/**
 * One "Also count" row for an extra habit: its icon and a switch. Switching it on tracks the
 * habit at 1 a day (10 a day for pouches) and shows a daily-dose field plus an optional price
 * field; switching it off removes it.
 */
@Composable
private fun AlsoCountRow(appModel: AppModel, habit: Habit) {
    // The habit counts as switched on exactly when the app state holds an extra for it.
    val extra = appModel.state.extras.firstOrNull { it.habit == habit }
    val isOn = extra != null
    val isPouches = habit == Habit.Pouches
    // Keyed only by habit, so the text is seeded once from the stored or default daily count (1.0
    // shows as "1.0") and not refreshed when the stored extra changes.
    var perDay by remember(habit) { mutableStateOf((extra?.baselinePerDay ?: habit.defaultBaselinePerDay).toString()) }
    var price by remember(habit) {
        // The default-locale format can write "7,50" instead of "7.50"; decimalsOnly turns the
        // comma back into a dot on the next edit.
        mutableStateOf(extra?.pricePerPack?.let { "%.2f".format(it) }.orEmpty())
    }

    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
            HabitIcon(habit, size = 24.dp)
            Spacer(Modifier.width(12.dp))
            Text(habit.label(), fontWeight = FontWeight.Medium, fontSize = 16.sp)
        }
        // Switching on starts at 10 a day for pouches and 1 a day otherwise, with no price.
        Switch(
            checked = isOn,
            onCheckedChange = { checked ->
                if (checked) appModel.setExtra(ExtraHabit(habit, if (isPouches) 10.0 else 1.0))
                else appModel.removeExtra(habit)
            },
        )
    }
    // The dose and price fields appear only while the habit is tracked.
    if (isOn) {
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = perDay,
            // Digits only, at most two of them.
            onValueChange = { perDay = it.filter { c -> c.isDigit() }.take(2) },
            label = { Text(t("Usually per day")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = price,
            onValueChange = { price = decimalsOnly(it) },
            label = { Text(t("Price per pack (optional, asked once)")) },
            prefix = { Text(AppCurrency.symbol) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        // Set changes only the price. The daily count and units per pack are copied from the
        // stored extra, not from the fields.
        PrimaryButton(
            label = t("Set"),
            onClick = {
                // A blank price clears it; an unparseable one is ignored rather than clearing the stored one.
                val restPrice = if (price.isBlank()) null else MoneySaved.parsePrice(price) ?: return@PrimaryButton
                appModel.setExtra(ExtraHabit(habit, extra.baselinePerDay, restPrice, extra.unitsPerPack))
            },
        )
    }
}

/** Strips a typed price down to digits and at most one decimal separator, written as `.`;
 *  both `,` and `.` are accepted as the separator. */
private fun decimalsOnly(input: String): String {
    // Only the first `,` or `.` is kept, and later ones are dropped. For example, "1,2.3" gives
    // "1.23" and "a12,5" gives "12.5". Empty input gives an empty string.
    var seenSeparator = false
    val out = StringBuilder()
    for (c in input) {
        when {
            c.isDigit() -> out.append(c)
            (c == ',' || c == '.') && !seenSeparator -> {
                out.append('.')
                seenSeparator = true
            }
        }
    }
    return out.toString()
}
