/*
 * Shows a full-screen, scrollable closing screen that reads the user's totals from AppModel and
 * presents them alongside fixed translated text and a close button. GraduationScreen lays out a
 * width-capped column, and Figures fills a card with headline numbers, each drawn by Figure. Rule
 * dividers go only before the optional second and third figures. All text passes through t, and
 * numbers are formatted by Format before display.
 */
package com.ixdetix.desktop.graduation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Theme
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t

/// Closing screen with the user's totals and a button to dismiss it.
@Composable
fun GraduationScreen(
    appModel: AppModel,
    onDismiss: () -> Unit,
) {
    // The scroll sits on the outer Box so content taller than the window can be scrolled, and
    // TopCenter centres the capped column horizontally on wide windows.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.background)
            .verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn comes before padding, so the 40dp padding sits inside the 560dp cap and leaves
        // text at most 480dp wide.
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .padding(40.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    t("You're finished."),
                    color = Theme.accent,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 42.sp,
                )
                Text(
                    t("A year without smoking. You don't need this app any more."),
                    color = Theme.textPrimary,
                    fontSize = 16.sp,
                )
            }

            Figures(appModel)

            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Paragraph(t("Every Premium feature is now included at no charge, on every device you use."))
                Paragraph(t("If you are still paying for Premium, cancel it. Today, if you like."))
                Paragraph(t("Keep checking in if that helps you. Stop whenever you like. That was always the point."))
            }

            // The screen keeps no state of its own, so closing depends entirely on the caller
            // acting in onDismiss.
            PrimaryButton(t("Close"), onClick = onDismiss)
        }
    }
}

@Composable
private fun Figures(appModel: AppModel) {
    Card {
        // The day count is always shown and comes first, so it needs no divider above it.
        Figure(Format.days(appModel.totalSmokeFreeDays), t("smoke-free"))
        val forecast = appModel.forecast()
        // A null forecast is treated as 0.0, which hides the row exactly as zero recovered years
        // would.
        val recovered = forecast?.recoveredYears ?: 0.0
        // Each optional figure brings its own leading Rule, so dividers appear only between shown
        // figures. For example, with savings but no recovered years, the card shows days, one
        // divider, then money.
        if (recovered > 0.0) {
            Rule()
            Figure(Format.durationYears(recovered), t("of life back"))
        }
        val saved = appModel.moneySaved()
        // Both a null value and a non-positive amount hide the savings row.
        if (saved != null && saved > 0.0) {
            Rule()
            Figure(Format.money(saved), t("not spent"))
        }
    }
}

@Composable
private fun Rule() {
    HorizontalDivider(modifier = Modifier.padding(vertical = 14.dp), color = Theme.divider)
}

@Composable
private fun Figure(value: String, caption: String) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            value,
            color = Theme.textPrimary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 28.sp,
        )
        Text(caption, color = Theme.textSecondary, fontSize = 13.sp)
    }
}

@Composable
private fun Paragraph(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth(),
        color = Theme.textSecondary,
        fontSize = 14.sp,
    )
}
