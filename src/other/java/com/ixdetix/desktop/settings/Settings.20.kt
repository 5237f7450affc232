package com.ixdetix.desktop.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.HabitIcon
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.ReplacementCountSettings
import com.ixdetix.desktop.SectionHeader
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.SwitchRow
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.ExtraHabit
import com.ixdetix.domain.Habit
import com.ixdetix.domain.MoneySaved
import com.ixdetix.format.i18n.t
import com.ixdetix.license.AccountClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The card offering The Long View Premium: a title, a short pitch and a full-width
 * pill button that opens the Premium screen.
 */
@Composable
private fun PremiumOfferCard(onSeePremium: () -> Unit) {
    Surface(color = Theme.accent) {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                t("The Long View Premium"),
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                t("Money saved, the quit plan, widgets and sync across your devices."),
                fontSize = 14.sp,
            )
            // The colours are swapped against the card (onAccent fill, accent text) so the pill
            // stands out on the accent background.
            Surface(
                onClick = onSeePremium,
                modifier = Modifier.fillMaxWidth(),
                shape = CircleShape,
                color = Theme.onAccent,
                contentColor = Theme.accent,
            ) {
                Text(t("See Premium"), fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Starts the subscription management request unless one is already in flight,
 * clearing any previous status first.
 */
internal fun requestSubscriptionManagement(
    scope: CoroutineScope,
    manageBusy: MutableState<Boolean>,
    manageStatus: MutableState<String?>,
    appModel: AppModel,
    client: AccountClient,
) {
    // A second call while a request is pending returns here, so taps during the request never
    // launch a duplicate.
    if (manageBusy.value) return
    manageBusy.value = true
    // The old status is cleared before the new request starts, so a previous message isn't shown
    // next to the pending one.
    manageStatus.value = null
    scope.launch { runSubscriptionManagementRequest(client, appModel, manageStatus, manageBusy) }
}

/** The Done button at the bottom of the sync setup sheet. */
@Composable
internal fun syncSetupFinishedButton(onClose: () -> Unit) =
    PrimaryButton(label = t("Done"), onClick = onClose)

/**
 * The "Also count" settings section: the always-counted note, an opt-in row per
 * non-cigarette habit and the switch for nicotine replacements.
 */
@Composable
internal fun ColumnScope.alsoCountSection(appModel: AppModel) {
    SectionHeader(t("Also count"))
    Text(
        t("Cigarettes are always counted. Add anything else you use."),
        color = Theme.textSecondary,
        fontSize = 12.sp,
        modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
    )
    // One row per extra habit, in Habit.extras order, each followed by the same 16 dp gap.
    for (habit in Habit.extras) {
        AlsoCountRow(appModel, habit)
        Spacer(Modifier.height(16.dp))
    }
    // Nicotine replacements are only counted, without a money figure.
    SwitchRow(
        title = t("Patch, gum and lozenges"),
        checked = ReplacementCountSettings.isEnabled,
        onCheckedChange = { ReplacementCountSettings.update(it) },
        description = t("Counted on Today, without a money figure"),
    )
}

/** Applies the usage-sharing switch to the shown state and to the stats setting. */
internal fun setUsageSharing(sharesUsageCounts: MutableState<Boolean>, on: Boolean) {
    sharesUsageCounts.value = on
    Stats.enabled = on
}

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
