/*
 * Draws the walk-down plan card from a nullable QuitPlan and the app model's current day key. With
 * no plan it shows a prompt and a button that calls onOpenPlan, then stops. With a plan it works
 * out the current weekly step, the days in, the days left and a standing line, and builds three
 * stat cells from them. Paid users see the step strip, the standing line and the numbers with
 * lower-case captions. Other users see the labels clearly, but the values and the strip are
 * blurred under an overlay whose button also calls onOpenPlan.
 */
package com.ixdetix.desktop.history

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.FitWords
import com.ixdetix.desktop.PreviewOverlay
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.StatCell
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.labelTracking
import com.ixdetix.desktop.previewBlur
import com.ixdetix.domain.QuitPlan
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t
import kotlin.math.min

// Card for the walk-down plan: a prompt to make one when there is none, otherwise the
// plan's numbers and steps. Unpaid users see the numbers blurred under a preview overlay.
@Composable
fun WalkDownPlanCard(
    appModel: AppModel,
    plan: QuitPlan?,
    onOpenPlan: () -> Unit,
    isPaid: Boolean = false,
    title: String = t("Your walk down"),
    accent: String = "quit_plan",
) {
    Card {
        FitWords(
            title,
            Modifier.fillMaxWidth(),
            20.sp,
            Theme.textPrimary,
            FontWeight.SemiBold,
            textAlign = TextAlign.Start,
            minFontSize = 12.sp,
            fontFamily = Theme.displaySerif,
            accent = accent,
            italic = false,
        )
        if (plan == null) {
            Text(
                t("Walk down to zero at a pace you pick. You choose the length, and the app holds the schedule."),
                color = Theme.textSecondary,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 14.dp),
            )
            PrimaryButton(t("Make a plan"), onClick = onOpenPlan, accent = "quit_plan")
            // This leaves only the Card content lambda, so none of the plan layout below is
            // composed when there is no plan.
            return@Card
        }

        val today = appModel.todayKey()
        // The step list is rebuilt only when the plan key changes, not on every recomposition.
        val steps = remember(plan) { steps(plan) }
        val exp = plan.elapsedDays(today)
        // Each step covers seven elapsed days, and the index is clamped to the last step. With
        // three steps and 16 elapsed days, 16 / 7 = 2, which shows "Step 3 of 3". At 30 days, 30 /
        // 7 = 4 is clamped back to 2.
        val step = min(exp / 7, steps.size - 1)
        // Today counts as day one, so 0 elapsed days shows 1. The count is capped at the plan
        // length, so 40 elapsed days on a 28-day plan shows 28.
        val daysIn = min(exp + 1, plan.totalDays)
        val daysLeft = plan.daysRemaining(today)
        val standing = standing(appModel, plan, steps, step)

        val numbers =
            listOf(
                StatCell(t("DAYS IN"), Format.count(daysIn), null),
                StatCell(t("DAYS TO QUIT DAY"), Format.count(daysLeft), null),
                StatCell(t("STEPS"), t("Step %1\$d", step + 1), caption = t("of %1\$d", steps.size)),
            )

        // The step strip and how the current step is going.
        val content = @Composable {
            StepStrip(steps, step)
            // The standing text is shown only once at least one day entry exists.
            if (appModel.dayEntries().isNotEmpty()) {
                Text(standing, color = Theme.textSecondary, fontSize = 13.sp)
            }
        }

        if (isPaid) {
            content()
            HorizontalDivider(
                modifier = Modifier.padding(vertical = 12.dp),
                color = Theme.divider.copy(alpha = 0.7f),
            )
            PlanNumbers(
                numbers.map {
                    StatCell(
                        null,
                        it.value,
                        when (it.label) {
                            t("DAYS IN") -> t("days in")
                            t("DAYS TO QUIT DAY") -> t("days to quit day")
                            else -> it.caption
                        },
                    )
                },
            )
        } else {
            // The labels stay readable outside the blur. Each one takes weight 1, so it sits above
            // its value in the blurred row below. Each label is auto-sized between 8 and 11 sp in
            // half-point steps to stay on one line.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (cell in numbers) {
                    BasicText(
                        cell.label ?: "",
                        modifier = Modifier.weight(1f).padding(horizontal = 2.dp),
                        style = TextStyle(color = Theme.textSecondary, letterSpacing = labelTracking(1.0f), textAlign = TextAlign.Center),
                        maxLines = 1,
                        autoSize = TextAutoSize.StepBased(8.sp, 11.sp, 0.5.sp),
                    )
                }
            }
            // In the Box, the blurred column and the overlay are stacked, with the overlay drawn
            // on top.
            Box(modifier = Modifier.fillMaxWidth()) {
                // The values and steps, blurred, with the unlock overlay drawn on top.
                Column(modifier = Modifier.previewBlur(12.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (cell in numbers) {
                            Text(
                                cell.value,
                                modifier = Modifier.weight(1f),
                                color = Theme.textPrimary,
                                fontFamily = Theme.displaySerif,
                                fontWeight = FontWeight.Medium,
                                fontSize = 24.sp,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = 10.dp),
                        color = Theme.divider.copy(alpha = 0.7f),
                    )
                    content()
                }
                // The overlay button uses the same onOpenPlan callback as the no-plan prompt.
                PreviewOverlay {
                    PrimaryButton(t("Make a plan"), onClick = onOpenPlan, accent = "quit_plan")
                }
            }
        }
    }
}
