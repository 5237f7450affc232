/*
 * Builds onboarding form pieces in Compose: a centered step heading, and an "about you" block
 * whose controls read from and write straight into an OnboardingDraft. Each stepper and chip
 * callback assigns its new value to a draft property, so the draft is the only state these pieces
 * share. AboutYouFields is a ColumnScope extension, so it must be called inside a Column, which
 * stacks its heading, steppers and chip row in order.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.ValueStepper
import com.ixdetix.domain.Sex
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t

@Composable
private fun ColumnScope.AboutYouFields(draft: OnboardingDraft)
{
    // The list order sets the chip order, and the labels are translated again on every
    // recomposition.
    val aboutYouOptions = listOf(
        Sex.FEMALE to t("Female"), Sex.MALE to t("Male"), Sex.UNSTATED to t("Prefer not to say"))
    Text(t("How old are you?"), color = Theme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    ValueStepper(
        value = draft.age,
        onChange = { newValue -> draft.age = newValue },
        min = 13.0,
        max = 100.0,
        valueText = t("years old"),
        accessibilityName = t("Your age"),
        decrementLabel = t("Fewer years"),
        incrementLabel = t("More years"),
        identifier = "age")
    Text(t("How many years have you been smoking?"), color = Theme.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    // Years is read once so that the value text and both button labels agree; for example, 0 gives
    // empty text and "More years smoking", while 5 gives Format.yearUnit(5) and "More years".
    val years = draft.yearsSmoking
    ValueStepper(
        value = years,
        onChange = { newValue -> draft.yearsSmoking = newValue },
        min = 0.0,
        max = 70.0,
        // Zero reads as nothing rather than "0".
        valueText = if (years <= 0) "" else Format.yearUnit(years),
        accessibilityName = t("Years smoking"),
        // With no years yet, the buttons name what they change.
        decrementLabel = if (years <= 0) t("Fewer years smoking") else t("Fewer years"),
        incrementLabel = if (years <= 0) t("More years smoking") else t("More years"),
        pinchLabel = { value -> Format.yearUnit(value) },
        identifier = "years_smoking")
    // Chips that don't fit the width wrap onto a new row, with 10dp between chips and 8dp between
    // rows.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(8.dp))
    {
        aboutYouOptions.forEach { (sex, label) ->
            FilterChip(
                selected = draft.sex == sex,
                onClick = { draft.sex = sex },
                label = { Text(label) })
        }
    }
}
