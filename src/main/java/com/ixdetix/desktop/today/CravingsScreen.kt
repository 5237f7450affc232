/*
 * Builds the desktop Cravings screen from four cards: the reason photo, tough-day help, the
 * craving history list and a weekly bar chart, all read from the same AppModel. CravingsScreen
 * measures the space it has, then either puts the photo and history side by side or stacks every
 * card in one column. A flag local to CravingsScreen controls the help dialog: the help link in
 * the tough-day card sets it, and the dialog's dismiss callback clears it. Without the paid tier,
 * the history and week cards blur their content and place an upgrade pill on top.
 */
package com.ixdetix.desktop.today

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AdaptiveTwoColumn
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.EqualHeightRow
import com.ixdetix.desktop.LocalRowMinHeight
import com.ixdetix.desktop.LocalStartCraving
import com.ixdetix.desktop.PhotoInk
import com.ixdetix.desktop.PreviewOverlay
import com.ixdetix.desktop.PreviewPill
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.ScreenHeader
import com.ixdetix.desktop.ShareIconButton
import com.ixdetix.desktop.StatCell
import com.ixdetix.desktop.StatRow
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.labelTracking
import com.ixdetix.desktop.previewBlur
import com.ixdetix.desktop.rememberShare
import com.ixdetix.desktop.wantsTwoColumnsIn
import com.ixdetix.desktop.photo.rememberDecodedPhoto
import com.ixdetix.desktop.report.ToughDayHelpDialog
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.DayKeyService
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import kotlin.math.max
import kotlin.ranges.coerceAtLeast

/**
 * The Cravings screen: the reason photo, tough-day help, the craving history
 * and this week's counts.
 */
@Composable
fun CravingsScreen(appModel: AppModel) {
    // The action comes from a composition local, so whatever provides LocalStartCraving above this
    // screen decides what starting a craving does.
    val startCraving = LocalStartCraving.current
    val share = rememberShare(appModel)
    // Kept with remember, so the flag survives recomposition but starts false again whenever the
    // screen re-enters composition; the dialog below is composed only while it is true.
    var isShowingHelp by remember { mutableStateOf(false) }

    if (isShowingHelp) {
        ToughDayHelpDialog({ isShowingHelp = false }, appModel.leadingHabit)
    }

    // Identical in both layouts.
    val toughDay: @Composable () -> Unit = {
        val startCravingAction = remember(startCraving) {
            {
                // This lambda is remembered with startCraving as its key, so a different provided
                // action builds a new lambda; the event is logged before the action runs.
                Stats.track("craving_started")
                startCraving()
            }
        }
        val openHelp = remember {
            {
                // Remembered without a key because it only logs a tap and writes this screen's own
                // flag, which opens the dialog on the next recomposition.
                Stats.tap("craving", "tough_day_help")
                isShowingHelp = true
            }
        }
        ToughDayCard(onStart = startCravingAction, onOpenHelp = openHelp)
    }

    // Side by side only where there's room for two columns; otherwise stacked.
    BoxWithConstraints {
        // Both tests must pass. A width of 850 dp takes the stacked branch even when
        // wantsTwoColumnsIn agrees to two columns.
        val wideEnoughToSplit =
            wantsTwoColumnsIn(this) &&
                maxWidth >= Theme.wideWindowBreakpoint
        if (wideEnoughToSplit) {
            // The wide layout scrolls as one column. The header comes first, then the photo and
            // history at equal height, then the tough-day and week cards at full width.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(
                        start = 28.dp,
                        end = 28.dp,
                        top = 12.dp,
                        bottom = 28.dp,
                    ),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                ScreenHeader(t("Cravings"))
                // History gets a 400 dp cap here, so a long list scrolls inside its card instead
                // of making the row grow. The stacked branch passes no cap, and there the list
                // takes its full height.
                EqualHeightRow(
                    Modifier.fillMaxWidth(),
                    20.dp,
                    { ReasonPhoto(appModel, share) },
                    { CravingHistoryCard(appModel, 400.dp) },
                )
                toughDay()
                CravingsWeekCard(appModel)
            }
        } else {
            // Doesn't fit side-by-side this narrow — stack instead.
            AdaptiveTwoColumn(
                header = { ScreenHeader(t("Cravings")) },
                primary = { ReasonPhoto(appModel, share); toughDay(); CravingHistoryCard(appModel); CravingsWeekCard(appModel) },
                secondary = {},
            )
        }
    }
}

@Composable
private fun ToughDayCard(onStart: () -> Unit, onOpenHelp: () -> Unit) {
    // The card holds, top to bottom, a title, the timer button, a short caption and a tappable
    // help row.
    Card {
        Text(
            t("Tough day help"),
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            color = Theme.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = Theme.displaySerif,
            textAlign = TextAlign.Center,
        )
        // onStart already logs "craving_started" in CravingsScreen; the button also receives its
        // own trackingId.
        PrimaryButton(t("Start 3-minute timer"), tag = "start_timer", onClick = onStart)
        // Example: for "…a few minutes." lastIndexOf finds the space before "minutes." and swaps
        // it for U+00A0. A caption with no space, or whose only space is at index 0, is left
        // unchanged by takeIf.
        val caption = t("Slow breathing. A craving usually passes in a few minutes.")
        Text(
            // Non-breaking space before the last word, so it never wraps onto a line alone.
            caption.lastIndexOf(' ').takeIf { it > 0 }?.let { caption.replaceRange(it, it + 1, "\u00a0") } ?: caption,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            color = Theme.textSecondary,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
        // The whole row is one click target with the Button role. Because clip comes before
        // background and clickable, the tint and the press feedback follow the 16 dp corners. The
        // padding after clickable sits inside the clickable area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Theme.accentInk.copy(alpha = 0.1f))
                .clickable(role = Role.Button, onClick = onOpenHelp)
                .padding(horizontal = 18.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                t("Hard moment? Read what helps"),
                color = Theme.accentInk,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The arrow is a separate Text so it can be drawn at 18 sp, larger than the 15 sp
            // label beside it.
            Text(
                "  \u203a",
                color = Theme.accentInk,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * The person's own photo and the reason they gave for being here, with the
 * text drawn in [PhotoInk] colours directly on the photo.
 */
@Composable
private fun ReasonPhoto(appModel: AppModel, onShare: () -> Unit) {
    // The ink colours are read once and kept across recompositions of this photo.
    val ink = remember { PhotoInk.current() }
    // The decoded photo can be null. In that case the box shows only the accentInk fill, with the
    // scrim and text still on top.
    val photo = rememberDecodedPhoto(appModel.shownPhotoBytes)
    // Grows with the font scale, but never shorter than the row minimum.
    val photoHeight = maxOf(
        (280 * LocalDensity.current.fontScale).dp,
        LocalRowMinHeight.current,
    )
    // Example height: a fontScale of 1.25 gives 350 dp, but if LocalRowMinHeight is 400 dp the box
    // is 400 dp. Clip comes before background, so both the fill and the cropped image follow the
    // card shape.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(photoHeight)
            .clip(Theme.cardShape)
            .background(Theme.accentInk),
    ) {
        // Crop fills the box while keeping the image's aspect ratio and trims whatever overflows.
        // The null description leaves the image out of accessibility text.
        photo?.let { bitmap ->
            Image(
                bitmap = bitmap,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize(),
            )
        }
        // A light scrim keeps the text legible against whatever photo was picked.
        Box(
            modifier = Modifier.matchParentSize().background(
                Brush.verticalGradient(
                    0.0f to ink.veil.copy(alpha = 0.50f),
                    0.6f to ink.veil.copy(alpha = 0.18f),
                    1.0f to ink.veil.copy(alpha = 0.45f),
                ),
            ),
        )
        // The 70 dp end padding keeps the caption clear of the share button placed at the top end
        // below.
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 22.dp, top = 22.dp, end = 70.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                t("YOUR REASON"),
                color = ink.secondaryText,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = labelTracking(2.0f),
            )
            // When no reasonCaption has been set, a generic prompt takes its place.
            Text(
                appModel.reasonCaption ?: t("Why you’re doing this"),
                modifier = Modifier.padding(top = 8.dp),
                color = ink.text,
                fontSize = 28.sp,
                fontFamily = Theme.displaySerif,
            )
        }
        // Composed last in the Box, so it is drawn above the photo, the scrim and the text.
        ShareIconButton(
            onShare,
            Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp),
            true,
        )
    }
}

/**
 * Caps the history list: any craving beyond the twentieth newest is never rendered.
 */
private const val CRAVING_HISTORY_SHOWN = 20

/**
 * The most recent cravings, newest first, with the time of day. Without the
 * paid tier, placeholder rows are blurred under an upgrade pill.
 */
@Composable
private fun CravingHistoryCard(appModel: AppModel, maxListHeight: Dp? = null) {
    val isPaid = appModel.isPaidTier
    // take on a newest-first list keeps the most recent cravings. A shorter list is kept whole.
    val times = appModel.cravingTimesNewestFirst().take(CRAVING_HISTORY_SHOWN)
    val week = appModel.cravingsThisWeek()
    val zone = ZoneId.systemDefault()
    val today = appModel.todayKey()
    // The weekly count appears only for paid users with at least one craving this week. For
    // example, week = 3 gives "…button. 3 this week."
    val subtitle = if (isPaid && week > 0) {
        t("Each time you used the craving button. %1\$d this week.", week)
    } else {
        t("Each time you used the craving button.")
    }

    Card {
        Text(
            t("Craving history"),
            modifier = Modifier.fillMaxWidth(),
            color = Theme.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = Theme.displaySerif,
            textAlign = TextAlign.Center,
        )
        Text(
            subtitle,
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 8.dp),
            color = Theme.textSecondary,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
        Box(modifier = Modifier.fillMaxWidth()) {
            // When a cap is given, the column is limited to it and scrolls on its own. The blur is
            // chained after either choice, so it covers the whole list.
            Column(
                modifier = (if (maxListHeight != null) {
                    Modifier.fillMaxWidth()
                        .heightIn(max = maxListHeight)
                        .verticalScroll(rememberScrollState())
                } else {
                    Modifier.fillMaxWidth()
                }).then(if (isPaid) Modifier else Modifier.previewBlur(10.dp)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The empty-state text appears only on the paid tier. An unpaid user with no
                // cravings gets placeholder rows instead.
                if (times.isEmpty() && isPaid) {
                    Text(
                        t("Nothing yet. Each finished craving timer shows up here."),
                        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                        color = Theme.textSecondary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                // An unpaid user with no cravings gets four null rows as a skeleton under the
                // blur. An unpaid user with real cravings gets those real rows, blurred.
                val rows: List<Instant?> = if (times.isEmpty() && !isPaid) {
                    List(4) { null }
                } else {
                    times
                }
                // Every row, including the first, has a divider drawn above it.
                for (at in rows) {
                    HorizontalDivider(color = Theme.divider.copy(alpha = 0.6f))
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (at != null) {
                            // Times are converted with the machine's default zone, so both the day
                            // label and the clock time follow that zone. toLocalDate().toString()
                            // gives the ISO yyyy-MM-dd form, and the !! throws if DayKey yields
                            // null for it.
                            val zoned = at.atZone(zone)
                            // Relative day label rather than a calendar date.
                            val dayLabel = Format.dayLabel(
                                DayKey(zoned.toLocalDate().toString())!!,
                                today,
                            )
                            Text(
                                dayLabel,
                                modifier = Modifier.weight(1f),
                                color = Theme.textPrimary,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // The time pattern goes through t, so a translation can supply a
                            // different pattern before L10n.dateFormatter formats the time.
                            Text(
                                zoned.toLocalTime().format(L10n.dateFormatter(t("h:mm a"))),
                                color = Theme.textPrimary,
                                fontSize = 15.sp,
                            )
                        } else {
                            // The grey placeholder bar takes the remaining width, where the day
                            // label would otherwise be.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(14.dp)
                                    .clip(RoundedCornerShape(7.dp))
                                    .background(Theme.textSecondary.copy(alpha = 0.5f)),
                            )
                            // A fixed 60 dp placeholder stands where the time of day would be.
                            Box(
                                modifier = Modifier
                                    .padding(start = 40.dp)
                                    .size(width = 60.dp, height = 14.dp)
                                    .clip(RoundedCornerShape(7.dp))
                                    .background(Theme.textSecondary.copy(alpha = 0.5f)),
                            )
                        }
                    }
                }
            }
            // Composed after the list in the same Box, so the overlay lies over the blurred
            // content. Its pill asks for an upgrade with the source "craving_history".
            if (!isPaid) {
                PreviewOverlay {
                    PreviewPill(
                        t("See your craving history"),
                        "see_craving_history",
                        { appModel.requestUpgrade(source = "craving_history") },
                    )
                }
            }
        }
    }
}

/**
 * Per-day craving counts from the ledger, today on the right.
 */
@Composable
private fun CravingsWeekCard(appModel: AppModel) {
    val isPaid = appModel.isPaidTier
    val today = appModel.todayKey()
    // The code below treats the last element of this list as today and each earlier index as one
    // day before the next.
    val counts = appModel.ledger.cravingsByDay(today)
    val week = appModel.cravingsThisWeek()
    val stats = buildList {
        // The beaten total is always shown as the first cell.
        add(StatCell(null, appModel.ledger.allCravings.beaten.toString(), t("cravings beaten")))
        val longest = appModel.ledger.longestStretchBetweenCravings
        // Without the paid tier the cell is still shown (blurred), so the
        // label's visible even with no stretch yet.
        if (longest != null || !isPaid) {
            add(
                StatCell(
                    null,
                    Format.stretchShort(longest?.seconds ?: 0L),
                    t("longest stretch between cravings"),
                )
            )
        }
    }
    // Kept at least 1 so the bar height division below never divides by zero when every count is
    // 0.
    val maxCount = counts.max().coerceAtLeast(1)
    // A week with no cravings shrinks the bar area from 96 dp to 48 dp.
    val barAreaHeight = if (counts.max() == 0) 48.dp else 96.dp

    Card {
        Text(
            t("Cravings this week"),
            modifier = Modifier.fillMaxWidth(),
            color = Theme.textPrimary,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = Theme.displaySerif,
            textAlign = TextAlign.Center,
        )
        Text(
            t("%1\$d this week.", week),
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 12.dp),
            color = Theme.textSecondary,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
        Box(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (isPaid) Modifier else Modifier.previewBlur(10.dp)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                StatRow(
                    stats,
                    30,
                )
                HorizontalDivider(
                    modifier = Modifier.padding(start = 0.dp, top = 16.dp, end = 0.dp, bottom = 8.dp),
                    color = Theme.divider.copy(alpha = 0.6f),
                )
                // The bars split the width equally through weight(1f), with 6 dp between them.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // With seven counts, index 0 gives an offset of -6 and index 6 gives 0, which
                    // is today.
                    counts.forEachIndexed { i, n ->
                        val offset = i - (counts.size - 1)
                        // The shifted DayKey's value is parsed back into a LocalDate only to get
                        // its weekday.
                        val date = LocalDate.parse(DayKeyService.addingDays(offset, today).value)
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Box(
                                modifier = Modifier.fillMaxWidth().height(barAreaHeight),
                                contentAlignment = Alignment.BottomCenter,
                            ) {
                                // Example: with a 96 dp area, n = 3 and maxCount = 6, the bar is
                                // 48 dp tall. n = 0 still gets a 5 dp stub. In an all-zero week
                                // maxCount is 1 and every bar is 5 dp.
                                val barHeight = max(5f, barAreaHeight.value * n / maxCount)
                                // The bar is bottom-aligned in its area and 70% of the column
                                // width. Only the last index, today, gets full accentInk; the
                                // other days get 28% alpha.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth(0.7f)
                                        .height(barHeight.dp)
                                        .clip(RoundedCornerShape(6.dp))
                                        .background(
                                            if (i == counts.size - 1) {
                                                Theme.accentInk
                                            } else {
                                                Theme.accentInk.copy(alpha = 0.28f)
                                            },
                                        ),
                                )
                            }
                            // The short weekday name uses L10n.locale, not the system locale.
                            Text(
                                date.dayOfWeek.getDisplayName(TextStyle.SHORT, L10n.locale),
                                modifier = Modifier.padding(top = 6.dp),
                                color = Theme.textSecondary,
                                fontSize = 12.sp,
                            )
                            // The count below each bar goes through L10n.count rather than a plain
                            // toString.
                            Text(
                                L10n.count(n),
                                color = Theme.textPrimary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
            if (!isPaid) {
                PreviewOverlay {
                    // The pill sends the same "craving_history" upgrade source as the history
                    // card's pill; only its tracking id differs.
                    PreviewPill(
                        t("See your patterns"),
                        "see_craving_patterns",
                        { appModel.requestUpgrade(source = "craving_history") },
                    )
                }
            }
        }
    }
}
