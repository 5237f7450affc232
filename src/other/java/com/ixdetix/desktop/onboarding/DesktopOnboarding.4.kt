/*
 * Collects how much of a habit the user consumes and what it costs, during onboarding.
 * HowMuchFields picks quick values and labels for the habit, keeps the price text in local state
 * keyed on that habit, and wires a per-day stepper, an optional chip row, a price field and, for
 * cigarettes only, a roll-your-own helper. Every edit goes through a handler that receives the
 * draft and habit, and values are read back from the draft on recomposition. The price field
 * handler and the pack-size handler also receive priceText.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.CigaretteCountStepper
import com.ixdetix.desktop.RollYourOwnHelper
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.Habit
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t
import java.text.DecimalFormatSymbols

// This excerpt of DesktopOnboarding.kt shows the HowMuchFields composable: the
// cigarette, pouch or vape amount inputs, the quick-value chips and the price field.
// Members used here, declared in other parts of the file:
//   @Composable private fun setupFieldColors(): TextFieldColors
//   private fun readPriceText(priceText: MutableState<String>): String
//   private fun onPerDayChanged(draft: OnboardingDraft, habit: Habit, value: Double): Unit
//   @Composable private fun quickChipRow(quickValues: List<Double>, habit: Habit, draft: OnboardingDraft, scope: FlowRowScope): Unit
//   private fun onPriceTextChanged(draft: OnboardingDraft, habit: Habit, priceText: MutableState<String>, value: String): Unit
//   @Composable private fun priceLabelContent(priceLabel: String): Unit
//   private fun onCigarettesPerPackChanged(draft: OnboardingDraft, habit: Habit, priceText: MutableState<String>, value: Double): Unit

/* --- Typical amount + price ------------------------------------------- */

@Composable
private fun ColumnScope.HowMuchFields(
    draft: OnboardingDraft,
    habit: Habit,
    showsQuickChips: Boolean = true
) {
    // The when must cover every Habit value because it is used as an expression, so adding a habit
    // stops compilation here and in the label lookups until it is listed.
    val quickValues =
        when (habit) {
            Habit.CIGARETTES -> listOf(5.0, 10.0, 20.0, 30.0, 40.0)
            Habit.POUCHES -> listOf(5.0, 10.0, 15.0, 20.0)
            Habit.VAPES -> listOf(1.0, 2.0, 3.0)
        }
    val priceLabel =
        when (habit) {
            Habit.CIGARETTES -> t("Price per pack")
            Habit.POUCHES -> t("Price per can")
            Habit.VAPES -> t("Price per pod")
        }

    // Price text is held locally, seeded from the draft's price for this habit.
    val priceText =
        remember(habit) {
            // Because remember is keyed on habit, switching habit discards any typed text and
            // reseeds from the draft. A null draft price starts the field empty instead of showing
            // a number.
            mutableStateOf(draft.price(habit)?.let { Format.priceForEditing(it) } ?: "")
        }

    // Without the quick chips, a lead line names the stat.
    if (!showsQuickChips) {
        Text(
            t("Cigarettes a day"),
            color = Theme.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
    }

    // Read fresh from the draft on each recomposition, so the stepper reflects whatever
    // onPerDayChanged stored.
    val perDay = draft.perDay(habit)
    val perDayLabel =
        when (habit) {
            Habit.CIGARETTES -> t("Cigarettes per day")
            Habit.POUCHES -> t("Pouches a day")
            Habit.VAPES -> t("Pods a day")
        }
    // The 80.0 cap is the same for every habit, even though the vape chips only go up to 3.
    CigaretteCountStepper(
        countPerDay = perDay,
        onChange = { onPerDayChanged(draft, habit, it) },
        maxPerDay = 80.0,
        perDayLabel = perDayLabel,
        habit = habit,
        idPrefix = "per_day"
    )
    // Quick-value chips for common per-day amounts.
    if (showsQuickChips) {
        // quickChipRow is not a FlowRow extension, so the row scope is handed to it explicitly as
        // this.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) { quickChipRow(quickValues, habit, draft, this) }
    }

    // The shown text comes through readPriceText, and every keystroke goes to onPriceTextChanged
    // with both the draft and the local priceText state.
    OutlinedTextField(
        value = readPriceText(priceText),
        onValueChange = { onPriceTextChanged(draft, habit, priceText, it) },
        modifier = Modifier.fillMaxWidth(),
        label = { priceLabelContent(priceLabel) },
        prefix = { Text(DecimalFormatSymbols.getInstance().currencySymbol, fontSize = 14.sp) },
        singleLine = true,
        colors = setupFieldColors()
    )

    // Only cigarettes get the pack-size helper, so the habit passed to onCigarettesPerPackChanged
    // here is always CIGARETTES.
    if (habit == Habit.CIGARETTES) {
        RollYourOwnHelper(
            cigsPerPack = draft.cigarettesPerPack,
            onChange = { onCigarettesPerPackChanged(draft, habit, priceText, it) }
        )
    }
}
