/*
 * Draws the card that pictures one premium feature, using the user's own figures from AppModel
 * where they exist and a plain icon where they don't. FeaturePictureCard wraps everything in one
 * accent-bordered column and dispatches on the feature to a private composable per picture.
 * Savings, Plan, Timeline and the cravings list open with Heading, which takes the possessive form
 * of the name. The widget and watch pictures share pictureWinBack for their headline figure.
 * Costly values such as the savings series, its projection and the win-back are held with
 * remember, keyed on the AppModel fields they are rebuilt from.
 */
package com.ixdetix.desktop.premium

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Laptop
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.PhoneIphone
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.TrendingDown
import androidx.compose.material.icons.outlined.Watch
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.accentedName
import com.ixdetix.desktop.labelTracking
import com.ixdetix.desktop.history.PlanChart
import com.ixdetix.desktop.history.planSummaryLine
import com.ixdetix.desktop.money.SavingsChart
import com.ixdetix.desktop.onboarding.TrayDesktop
import com.ixdetix.desktop.onboarding.WidgetFaceData
import com.ixdetix.desktop.today.TimelineRow
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.DayKeyService
import com.ixdetix.domain.Habit
import com.ixdetix.domain.HealthMilestones
import com.ixdetix.domain.MoneySaved
import com.ixdetix.domain.PremiumFeature
import com.ixdetix.domain.ProfileNameRules
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.p
import com.ixdetix.format.i18n.t

import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.math.roundToInt

/**
 * A card that pictures one premium feature, drawn from the user's own figures
 * where there are any.
 */
@Composable
fun FeaturePictureCard(
    feature: PremiumFeature,
    name: String?,
    appModel: AppModel,
    photo: ImageBitmap? = null,
) {
    // Null when no name is given, so each heading falls back to its "Your ..." wording.
    val possessive = name?.let { ProfileNameRules.possessive(it) }
    // Read once and shared by the timeline, devices and export pictures, so all three show the
    // same count.
    val days = appModel.totalSmokeFreeDays
    // Modifier order matters here: the shadow comes before the clip so it is not cut off, the
    // background and border are drawn inside the same 22dp shape, and the padding comes last so
    // the content sits inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                8.dp,
                RoundedCornerShape(22.dp),
                ambientColor = Theme.accent,
                spotColor = Theme.accent,
            )
            .clip(RoundedCornerShape(22.dp))
            .background(Theme.cardBackground)
            .border(2.dp, Theme.accent, RoundedCornerShape(22.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Every PremiumFeature constant has its own branch, so a new constant needs a picture
        // added here.
        when (feature) {
            PremiumFeature.MONEY_SAVED -> Savings(possessive, appModel)
            PremiumFeature.QUIT_PLAN -> Plan(possessive, appModel)
            PremiumFeature.HEALTH_TIMELINE -> Timeline(possessive, appModel, days)
            PremiumFeature.CRAVING_HISTORY -> CravingsPicture(possessive, appModel)
            PremiumFeature.WIDGETS -> WidgetsPicture(appModel)
            // Takes the raw name rather than the possessive, because the watch face prints the
            // name itself.
            PremiumFeature.WATCH_APP -> WatchPicture(name, appModel)
            PremiumFeature.CROSS_DEVICE_SYNC -> Devices(days)
            // The leading habit only picks the wording of the export caption.
            PremiumFeature.EXPORT -> ExportPicture(days, appModel.leadingHabit)
            PremiumFeature.APP_LOCK -> LockPicture()
        }
    }
}

/**
 * Left-aligned even though the card centres its children, so titles line up at the card's start
 * edge.
 */
@Composable
private fun Heading(title: String, possessive: String?, subtitle: String? = null) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // accentedName receives the possessive so it can style the name inside the title.
        Text(
            text = accentedName(title, possessive),
            color = Theme.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = Theme.displaySerif,
        )
        // Pictures that pass no subtitle get the title alone, with no empty gap under it.
        if (subtitle != null) {
            Text(subtitle, color = Theme.textSecondary, fontSize = 13.sp)
        }
    }
}

/**
 * Centred secondary-colour line that sits under the icon pictures.
 */
@Composable
private fun Caption(text: String) {
    Text(
        text = text,
        color = Theme.textSecondary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
    )
}

// ---- Saved pictures ----

@Composable
private fun Savings(possessive: String?, appModel: AppModel) {
    val title = if (possessive != null) t("%1\$s Savings", possessive) else t("Your Savings")
    Heading(title, possessive, t("Kept so far, and what staying quit adds"))
    // Memoized so the series is not rebuilt on every recomposition of this card.
    val series = remember(
        appModel.ledger, appModel.settings, appModel.trackingStartDay,
    ) {
        // Rebuilt only when ledger, settings or trackingStartDay differ from their last values;
        // any other input this reads keeps its old value until one of those keys changes.
        appModel.savingsSeries()
    }
    // An empty series means there is nothing to chart, so the early return also skips the
    // projection.
    if (series.isEmpty()) {
        // No savings curve yet: show the placeholder icon.
        Icon(
            Icons.Outlined.Payments,
            contentDescription = null,
            modifier = Modifier.padding(top = 12.dp).size(44.dp),
            tint = Theme.accent,
        )
        return
    }
    // Memoized too: the projection walks a year ahead and prices each point.
    val projected = remember(series) { projection(appModel, series) }
    // The projection is an empty list when the price, profile or baseline is missing, and it is
    // passed on unchanged.
    SavingsChart(
        points = series,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .height(190.dp),
        projection = projected,
    )
}

// Where the savings go if you stay quit: each coming week adds what the planned
// daily target sits below the baseline, at the price per pack.
private fun projection(
    appModel: AppModel,
    series: List<MoneySaved.SavingsPoint>,
): List<MoneySaved.SavingsPoint> {
    // The last recorded point anchors both the start date and the running total, so the projection
    // carries on from where the history ends.
    val last = series.lastOrNull() ?: return emptyList()
    val price = appModel.settings.pricePerPack ?: return emptyList()
    val profile = appModel.profile ?: return emptyList()
    val baseline = profile.baselineCigarettesPerDay
    // A missing, zero or negative baseline gives no projection, since there would be nothing
    // avoided to price.
    if (baseline == null || baseline <= 0.0) return emptyList()
    // Running total: each point adds to what came before, so the points are cumulative and never
    // reset.
    var saved = last.saved
    val points = mutableListOf<MoneySaved.SavingsPoint>()
    // Steps go 7, 14, … 364, giving 52 weekly points. The next step, 371, is past 365 and ends the
    // loop.
    var daysAhead = 7
    while (daysAhead <= 365) {
        // Covers the seven days up to each weekly point, for example 8..14 on the second pass.
        // maxOf keeps the first pass at 1..7, so the anchor day itself is never counted again.
        for (offset in maxOf(1, daysAhead - 6)..daysAhead) {
            // With no quit plan the target is 0, so every day counts the full baseline as avoided.
            val target = appModel.quitPlan
                ?.target(DayKeyService.addingDays(offset, last.day))
                ?: 0.0
            // Only what the target sits below the baseline is counted. With a baseline of 20 and a
            // target of 5, that is 15 cigarettes' worth for the day. A target above the baseline
            // adds nothing rather than taking money away.
            saved += MoneySaved.saved(
                maxOf(0.0, baseline - target),
                price,
                appModel.settings.cigarettesPerPack,
            )
        }
        // Dated on the last day of the seven just summed, so each point shows the total up to that
        // day.
        points += MoneySaved.SavingsPoint(
            DayKeyService.addingDays(daysAhead, last.day),
            saved,
        )
        daysAhead += 7
    }
    return points
}

@Composable
private fun Plan(possessive: String?, appModel: AppModel) {
    // Same title rule as the other headings: the possessive form when a name is given, else the
    // generic wording.
    val title = if (possessive != null) t("%1\$s Walk Down Plan", possessive) else t("Your Walk Down Plan")
    Heading(title, possessive)
    val plan = appModel.quitPlan
    // With no plan there is nothing to chart, so only the placeholder icon shows.
    if (plan == null) {
        Icon(
            Icons.Outlined.TrendingDown,
            contentDescription = null,
            modifier = Modifier.padding(top = 12.dp).size(44.dp),
            tint = Theme.accent,
        )
    } else {
        // Computed once and passed both to the text and to PlanChart, so the two always agree.
        val summary = planSummaryLine(appModel, plan)
        Text(
            text = summary,
            color = Theme.textSecondary,
            fontSize = 13.sp,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 8.dp),
        )
        PlanChart(appModel, plan, summary, height = 120.dp)
    }
}

@Composable
private fun CravingsPicture(possessive: String?, appModel: AppModel) {
    Heading(t("Craving history"), possessive, t("Each time you used the craving button."))
    // The system time zone decides both the day each craving falls on and the clock time shown.
    val zone = ZoneId.systemDefault()
    // The reference day that Format.dayLabel measures each craving's day against.
    val today = appModel.todayKey()
    // Newest five; sample times stand in when no cravings are logged yet.
    val times = appModel.cravingTimesNewestFirst().take(5).ifEmpty {
        val now = Instant.now()
        // Each offset is in minutes and is multiplied by 60 for minusSeconds, so 120 becomes two
        // hours before now. The sample times fall before now, in newest-first order like real
        // data.
        listOf(120L, 1580L, 1725L, 3070L, 3335L).map { now.minusSeconds(it * 60) }
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each row has a divider above it, so one sits over the first row and none follows the
        // last.
        for (at in times) {
            HorizontalDivider(color = Theme.divider.copy(alpha = 0.6f))
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val local = at.atZone(zone)
                // LocalDate.toString gives the ISO year-month-day form. The !! turns a null DayKey
                // into an exception.
                val day = DayKey(local.toLocalDate().toString())!!
                // The label is relative to today's key rather than a fixed date format.
                val label = Format.dayLabel(day, today)
                Text(
                    text = label,
                    color = Theme.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // The time pattern itself goes through translation.
                val time = local.toLocalTime()
                    .format(L10n.dateFormatter(t("h:mm a")))
                Text(
                    text = time,
                    color = Theme.textPrimary,
                    fontSize = 15.sp,
                )
            }
        }
    }
}

@Composable
private fun Timeline(possessive: String?, appModel: AppModel, days: Int) {
    val title = if (possessive != null) {
        t("%1\$s Recovery Timeline", possessive)
    } else {
        t("Your Recovery Timeline")
    }
    Heading(title, possessive, t("Where you are, and what is coming, date by date"))
    // The two filters split the milestones at the current day count, keeping the list's own order.
    val reached = HealthMilestones.all.filter { days >= it.smokeFreeDaysRequired }
    val ahead = HealthMilestones.all.filter { days < it.smokeFreeDaysRequired }
    // The latest reached milestone plus the next two in list order. At day zero, with nothing
    // reached, only the upcoming ones show. Once everything is reached, a single row shows.
    val shown = reached.takeLast(1) + ahead.take(2)
    // Null when HealthMilestones.next finds nothing, and then no row is flagged as next.
    val nextId = HealthMilestones.next(days)?.id
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each row is told whether it is reached, whether it is the next milestone and whether it
        // is the last shown, along with the day count and the ascending smoke-free days.
        shown.forEachIndexed { index, m ->
            TimelineRow(
                m,
                days >= m.smokeFreeDaysRequired,
                m.id == nextId,
                index == shown.lastIndex,
                days,
                appModel.ledger.smokeFreeDaysAscending,
            )
        }
    }
}

// ---- Feature pictures ----

private val TILE = Color(0xFFF5F7F5)

@Composable
private fun WidgetsPicture(appModel: AppModel) {
    val ledger = appModel.ledger
    val profile = appModel.profile
    // Keyed on ledger and profile only, so other changes do not rebuild the win-back until one of
    // these changes.
    val winBack = remember(ledger, profile) { pictureWinBack(appModel) }
    // Rounds to the nearest whole cigarette, for example 3.6 becomes 4.
    val n = appModel.effectiveTodayCigarettes().roundToInt()
    // With a free habit leading, the glance's own tally; otherwise today's cigarettes.
    val glance = appModel.glanceFigures()
    // The glance text is used only when a free habit leads; otherwise the rounded cigarette count
    // is formatted with the plural helper.
    val tally = glance?.takeIf { it.freeHabit != null }?.todayText
        ?: p("%1\$d cigarettes", n)
    // The glance caption shows only when a free habit leads.
    TrayDesktop(
        WidgetFaceData(
            value = winBack.hero.value,
            unit = " " + winBack.hero.unit,
            detail = winBack.hero.detail ?: winBack.caption,
            today = tally,
            label = winBack.label.takeIf { glance?.freeHabit != null },
            logged = appModel.hasLoggedToday,
        ),
    )
}

/** The free habit's win-back when one leads, else the forecast's against the lifetime goal. */
private fun pictureWinBack(appModel: AppModel): Format.WinBack {
    // Makes the same free-habit check that WidgetsPicture uses for its tally and caption, so the
    // figure and the words describe the same habit.
    val glance = appModel.glanceFigures()
    return if (glance?.freeHabit != null) {
        // glance is smart-cast to non-null here, because its freeHabit was just found non-null.
        Format.winBackFree(glance.recoveredYears, glance.goalYears, glance.freeHabit)
    } else {
        val forecast = appModel.forecast()
        // A missing forecast counts as zero recovered years rather than hiding the picture.
        Format.winBack(forecast?.recoveredYears ?: 0.0, appModel.lifetimeGoalYears())
    }
}

@Composable
private fun WatchPicture(name: String?, appModel: AppModel) {
    val ledger = appModel.ledger
    val profile = appModel.profile
    // Same keys as the widget picture, so both show the same cached win-back for the same ledger
    // and profile.
    val won = remember(ledger, profile) { pictureWinBack(appModel) }
    // A watch showing the win-back headline on a black face.
    Box(Modifier.size(width = 170.dp, height = 190.dp), contentAlignment = Alignment.Center) {
        // Band, then the case, then the face inset in it.
        Box(
            Modifier
                .size(width = 86.dp, height = 190.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color(0x00505050), Color(0xFF505050),
                            Color(0xFF505050), Color(0x00505050),
                        ),
                    ),
                ),
        )
        // The case is 10dp larger each way than the face drawn over it, which leaves a 5dp rim all
        // round. Box draws its children in order, so the band sits behind both.
        Box(
            Modifier
                .size(width = 138.dp, height = 160.dp)
                .clip(RoundedCornerShape(38.dp))
                .background(
                    Brush.linearGradient(
                        listOf(
                            Color(0xFF9E9E9E), Color(0xFF383838),
                        ),
                    ),
                ),
        )
        // The face's 34dp corners sit just inside the case's 38dp corners, so the rim keeps an
        // even curve.
        Box(
            Modifier
                .size(width = 128.dp, height = 150.dp)
                .clip(RoundedCornerShape(34.dp))
                .background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            // Narrower than the 128dp face so the text keeps clear of the rounded corners.
            Column(
                modifier = Modifier.width(110.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The user's name, above the win-back.
                if (!name.isNullOrBlank()) {
                    // Locale.ROOT keeps the uppercasing independent of the device locale. Long
                    // names are cut to one line with an ellipsis.
                    Text(
                        name.uppercase(Locale.ROOT),
                        color = Color.White.copy(alpha = 0.65f),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = labelTracking(1.2f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                Text(
                    won.label,
                    color = Theme.accent,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = labelTracking(0.8f),
                )
                // Held to one line at this large size so the number cannot wrap on the small face.
                Text(
                    won.hero.value,
                    color = Color.White,
                    fontSize = 44.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = Theme.displaySerif,
                    maxLines = 1,
                )
                Text(
                    won.hero.unit,
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    won.caption,
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(top = 3.dp),
                    maxLines = 1,
                )
            }
        }
    }
    // Placed after the watch Box, so the caption sits below the picture rather than on the face.
    Caption(t("On your wrist"))
}

@Composable
private fun Devices(days: Int) {
    // Phone, laptop and watch are joined by swap arrows to picture the same data moving between
    // them.
    Row(
        modifier = Modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Outlined.PhoneIphone,
            contentDescription = null,
            modifier = Modifier.size(38.dp),
            tint = Theme.accent,
        )
        Icon(
            Icons.Outlined.SwapHoriz,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Theme.accent,
        )
        Icon(
            Icons.Outlined.Laptop,
            contentDescription = null,
            modifier = Modifier.size(38.dp),
            tint = Theme.accent,
        )
        Icon(
            Icons.Outlined.SwapHoriz,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Theme.accent,
        )
        Icon(
            Icons.Outlined.Watch,
            contentDescription = null,
            modifier = Modifier.size(38.dp),
            tint = Theme.accent,
        )
    }
    // Shared bottom spacing around the caption, also used by the export and lock pictures.
    Box(Modifier.padding(top = 10.dp, bottom = 8.dp)) {
        Caption(
            if (days > 0) {
                t("Day %1\$d on every device", days)
            } else {
                t("The same days on every device")
            },
        )
    }
}

@Composable
private fun ExportPicture(days: Int, habit: Habit) {
    Row(
        modifier = Modifier.padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(26.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // These labels are shown as written and do not go through translation.
        for (kind in listOf("CSV", "PDF", "Backup")) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Icon(
                    Icons.Outlined.Description,
                    contentDescription = null,
                    modifier = Modifier.size(38.dp),
                    tint = Theme.accent,
                )
                Text(
                    kind,
                    color = Theme.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
    Box(Modifier.padding(top = 10.dp, bottom = 8.dp)) {
        Caption(
            when {
                // A single day reads as the whole history.
                days <= 1 -> t("Your whole history, in a file you keep")
                // The habit picks the wording, and habits other than pouches and vapes fall
                // through to the smoke-free line.
                habit == Habit.POUCHES -> t("All %1\$d days without pouches, in a file you keep", days)
                habit == Habit.VAPES -> t("All %1\$d days without vapes, in a file you keep", days)
                else -> t("All %1\$d smoke-free days, in a file you keep", days)
            },
        )
    }
}

@Composable
private fun LockPicture() {
    // A fixed picture: it reads no user data, so it looks the same for everyone.
    Icon(
        Icons.Outlined.Lock,
        contentDescription = null,
        modifier = Modifier.padding(top = 8.dp).size(42.dp),
        tint = Theme.accent,
    )
    Box(Modifier.padding(top = 10.dp, bottom = 8.dp)) {
        Caption(t("Opens with your password"))
    }
}
