/*
 * Builds the "about you" onboarding step: a centered intro line, the photo strip for the draft,
 * and a card with a name field and age, sex and years-smoking pickers. Each picker option pairs a
 * display string with a lambda that writes straight into the shared OnboardingDraft. The name is
 * kept in the caller's MutableState instead.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.Sex
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t

/**
 * Name edits only touch nameState; this function never copies the name into draft.
 */
@Composable
private fun aboutYouContent(
    draft: OnboardingDraft,
    sexes: List<Pair<Sex, String>>,
    nameState: MutableState<String>,
    onboardingScaffold: ColumnScope,
) {
    // One short sentence up top saying why the questions are asked.
    Text(
        t("A few quick answers give you your own number."),
        modifier = Modifier.fillMaxWidth(),
        color = Theme.textSecondary,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
    )
    ReasonPhotoStrip(draft)
    // Name field first, then the age, sex and years-smoking pickers.
    Card {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(t("Name"), color = Theme.textPrimary, fontSize = 16.sp)
            // weight(1f) lets the field take the width left after the label, and singleLine keeps
            // the row to one line.
            BasicTextField(
                value = nameState.value,
                onValueChange = { nameState.value = it },
                modifier = Modifier.weight(1f).padding(start = 12.dp),
                textStyle = TextStyle(
                    color = Theme.accent,
                    fontSize = 16.sp,
                    textAlign = TextAlign.End,
                ),
                singleLine = true,
                cursorBrush = SolidColor(Theme.accent),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterEnd) {
                        // The CenterEnd box keeps short text against the right edge, matching
                        // TextAlign.End.
                        innerTextField()
                    }
                },
            )
        }
        RowDivider()
        // The range 13..100 gives 88 options. Each lambda captures its own value, so picking "30"
        // sets draft.age to 30.
        PickerRow(
            label = t("Age"),
            value = draft.age.toString(),
            options = (13..100).map { a -> a.toString() to { draft.age = a } },
            tap = "age",
        )
        RowDivider()
        val sexLabel = t("Sex")
        // If no pair matches draft.sex, for example before a choice is made, the row shows
        // "Choose". If pairs repeat, the first match wins.
        val chosenSex = sexes.firstOrNull { it.first == draft.sex }?.second ?: t("Choose")
        PickerRow(
            label = sexLabel,
            value = chosenSex,
            options = sexes.map { (s, label) -> label to { draft.sex = s } },
            tap = "sex",
        )
        RowDivider()
        val yearsLabel = t("Years smoking")
        // Zero or negative years read "Less than a year". For 5 the row shows "5 " followed by
        // Format.yearUnit(5).
        val yearsValue = if (draft.yearsSmoking <= 0) t("Less than a year") else "${draft.yearsSmoking} ${Format.yearUnit(draft.yearsSmoking)}"
        // There are 71 options. Only option 0 gets the "Less than a year" label, and choosing it
        // stores 0.
        PickerRow(
            label = yearsLabel,
            value = yearsValue,
            options = (0..70).map { y -> (if (y <= 0) t("Less than a year") else y.toString()) to { draft.yearsSmoking = y } },
            tap = "years_smoking",
        )
    }
}
