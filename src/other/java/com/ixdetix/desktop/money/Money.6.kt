/*
 * Renders a card showing the profile's savings chart. Actual savings run from the start of the
 * year to today, and a projection continues from today. The title uses the possessive form of the
 * profile name when there is one. For users without the paid tier, the chart is blurred and
 * overlaid with a pill that asks the model for an upgrade.
 */
package com.ixdetix.desktop.money

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.PreviewOverlay
import com.ixdetix.desktop.PreviewPill
import com.ixdetix.desktop.Radius
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.accentedName
import com.ixdetix.desktop.previewBlur
import com.ixdetix.domain.ProfileNameRules
import com.ixdetix.format.i18n.t
import java.time.LocalDate

@Composable
private fun SavingsChartCard(appModel: AppModel, name: String, isPaid: Boolean, modifier: Modifier) {
    val calc = appModel.calc
    val today = LocalDate.now()
    // The keys include today, so the series is recomputed when calc changes or when the date read
    // at recomposition moves to a new day.
    val actual = remember(calc, today) {
        MoneySaved.savingsSeries(calc, from = MoneySaved.START_OF_YEAR, to = today)
    }
    val projection = remember(calc, today) {
        MoneySaved.savingsProjection(calc, from = today)
    }
    // Actual points come first and projected points follow, so the chart gets one continuous list.
    val points = remember(actual, projection) { actual + projection }
    Card(
        modifier = modifier,
        shape = Radius.rXxLarge(),
        colors = CardDefaults.cardColors(containerColor = Theme.surface),
        border = BorderStroke(0.5.dp, Theme.borderSubtle),
    ) {
        // Title uses the serif display face.
        val possessive = ProfileNameRules.possessive(name)
        // When possessive returns null, the untranslated key falls back to the generic title.
        val savingsTitle = if (possessive != null) {
            "%1\$s Savings".t(possessive)
        } else {
            "Your Savings".t()
        }
        // The possessive is computed again here rather than reusing the earlier value, and it is
        // passed alongside the finished title.
        val titleAnnotated = accentedName(savingsTitle, ProfileNameRules.possessive(name))
        Text(
            titleAnnotated,
            color = Theme.textPrimary,
            fontSize = 20.sp, fontWeight = FontWeight.SemiBold, fontFamily = Theme.displaySerif,
        )
        Text(
            text = "Money kept, day by day".t(),
            modifier = Modifier.padding(top = 2.dp),
            color = Theme.textSecondary, fontSize = 13.sp,
        )
        // Card content is a column scope, so weight(1f) gives the chart all the height left below
        // the two text lines.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f).padding(top = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The chart always receives the real points; only the blur modifier depends on isPaid.
            SavingsChart(points, Modifier.fillMaxSize().then(if (isPaid) Modifier else Modifier.previewBlur(26.dp)))
            if (!isPaid) {
                // The click lambda is remembered per appModel so it stays the same across
                // recompositions, and it reports "money" as the upgrade source.
                PreviewOverlay {
                    // Pill over the blurred preview that opens the upgrade flow.
                    PreviewPill(
                        "See day by day".t(),
                        "see_day_by_day",
                        remember(appModel) { { appModel.requestUpgrade(source = "money") } },
                    )
                }
            }
        }
    }
}
