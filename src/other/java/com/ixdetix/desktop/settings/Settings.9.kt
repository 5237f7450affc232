package com.ixdetix.desktop.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.SwitchRow
import com.ixdetix.domain.ExtraHabit
import com.ixdetix.domain.Habit
import com.ixdetix.domain.MoneySaved
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t

// Helpers declared elsewhere in this file:
//
// @Composable private fun NumberField(title: String, value: String, placeholder: String, keyboardType: KeyboardType, onValueChange: (String) -> Unit, onCommit: () -> Unit)
// private fun onSwitchChanged(appModel: AppModel, habit: Habit, isPouches: Boolean, on: Boolean)
// @Composable private fun switchRowDetail(habit: Habit)
// private fun commitPrice(appModel: AppModel, habit: Habit, extra: ExtraHabit, priceText: MutableState<String>)

/**
 * "Also track" a second habit: a toggle (start / stop tracking it) plus, when it's on, the per-day count
 * and the pack price.
 */
@Composable
private fun AlsoCountRow(appModel: AppModel, habit: Habit) {
  val isPouches = habit == Habit.POUCHES
  // A null extra means this habit is not tracked, so the switch shows off and the count and price
  // fields are not drawn.
  val extra = appModel.profile?.extra(habit)

  // Local draft text for the per-day count and the pack price; typing only updates this text, the
  // profile is written on commit.
  val perDayText = remember(extra) { mutableStateOf(extra?.let { L10n.count(it.baselinePerDay.toInt()) } ?: "") }
  // Both drafts are keyed on extra, so any new stored value, such as after a commit or a toggle,
  // replaces whatever text was being typed.
  val priceText = remember(extra) { mutableStateOf(extra?.pricePerPack?.let { Format.priceForEditing(it) } ?: "") }

  Column {
    // The callback is remembered so the switch gets the same lambda across recompositions unless
    // appModel or habit changes.
    SwitchRow(
      title = if (isPouches) t("Nicotine pouches") else t("Vapes"),
      checked = extra != null,
      onCheckedChange = remember(appModel, habit, isPouches) {
        { on: Boolean -> onSwitchChanged(appModel, habit, isPouches, on) }
      },
      detail = { switchRowDetail(habit) },
    )

    // Because extra is a local val, it stays non-null inside the commit lambdas below.
    if (extra != null) {
      Box(Modifier.padding(top = 12.dp)) {
        NumberField(
          title = if (isPouches) t("Pouches a day") else t("Pods a day"),
          value = perDayText.value,
          placeholder = L10n.count(if (isPouches) 10 else 1),
          keyboardType = KeyboardType.Number,
          onValueChange = remember(perDayText) {
            { v: String -> perDayText.value = v }
          },
          onCommit = remember(perDayText, appModel, habit, extra) {
            {
              // Counts above 80 a day are ignored.
              MoneySaved.parseWholeCount(perDayText.value)?.takeIf { it <= 80 }?.let {
                // Only the count changes. Price and units per pack are copied from the extra
                // captured when this lambda was remembered. Unparsable text writes nothing, and
                // the draft keeps showing it.
                appModel.setExtra(ExtraHabit(habit, it, extra.pricePerPack, extra.unitsPerPack))
              }
            }
          },
        )
      }
      Box(Modifier.padding(top = 12.dp)) {
        NumberField(
          title = if (isPouches) t("Price per can") else t("Price per pod"),
          value = priceText.value,
          placeholder = Format.money(0.0),
          keyboardType = KeyboardType.Decimal,
          onValueChange = remember(priceText) {
            { v: String -> priceText.value = v }
          },
          onCommit = remember(priceText, appModel, habit, extra) {
            { commitPrice(appModel, habit, extra, priceText) }
          },
        )
      }
    }
  }
}
