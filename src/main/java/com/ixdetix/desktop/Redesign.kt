/*
 * Supplies shared presentation pieces for preview screens: a craving handler passed through
 * composition, fixed layout factors, a blur modifier that also hides the blurred content from
 * accessibility, an accent pill button and a centred overlay slot. Callers place PreviewOverlay
 * inside a Box, so it can centre itself.
 */
package com.ixdetix.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.share.ShareCard
import com.ixdetix.desktop.share.ShareCardDialog
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t

/** The live "start a craving" handler. */
val LocalStartCraving = compositionLocalOf<() -> Unit> { {} }

// ── Responsive geometry: fixed reference factors per layout track ────────────
const val TLV_PHONE_FACTOR = 1.45f
const val TLV_SIDEBAR_FACTOR = 2.1750002f

// ── Shared presentation helpers ──────────────────────────────────────────────

fun Modifier.previewBlur(radius: Dp = 14.dp): Modifier =
    blur(radius).clearAndSetSemantics { }

/**
 * Draws a single-line accent pill that acts as a button and runs the tap callback from rememberTap
 * before the caller's onClick.
 */
@Composable
fun PreviewPill(title: String, tag: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val tap = rememberTap(tag)
    // Order matters here: clip comes before background and clickable, so both the fill and the
    // ripple follow the 50 percent rounded shape. Padding comes last, so the inset area also takes
    // clicks.
    Box(
        modifier
            .clip(RoundedCornerShape(50))
            .background(Theme.accentInk)
            .clickable(role = Role.Button) { tap(); onClick() }
            .padding(horizontal = 22.dp, vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) { Text(title, color = Theme.onAccent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1) }
}

/**
 * Works only as an extension on BoxScope, because Modifier.align needs the enclosing Box.
 */
@Composable
fun BoxScope.PreviewOverlay(content: @Composable () -> Unit) {
    // Centred in the enclosing box; the content sets its own size and anchor.
    Box(Modifier.align(Alignment.Center), contentAlignment = Alignment.TopStart) { content() }
}

/*
 * Provides the share entry point for the desktop UI: a round icon button and a composable that
 * owns the share dialog's open state. A screen calls rememberShare to get an opener and can pass
 * it as the button's onClick. Calling the opener logs a feature event and sets the remembered
 * flag. While the flag is set, each recomposition reads stats from the AppModel, picks card
 * layouts and shows ShareCardDialog until its dismiss callback clears the flag.
 */
// ── Share button and card opener ──
/**
 * Round icon button for opening the share card. [overPhoto] switches to a white backing so it
 * stays legible when drawn over a photo.
 */
@Composable
fun ShareIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    overPhoto: Boolean = false,
    size: Dp = 36.dp,
) {
    val tap = rememberTap("share")
    val background = if (overPhoto) Color.White.copy(alpha = 0.94f) else Theme.accent.copy(alpha = 0.14f)
    // Keyed on tap and onClick so the combined lambda is rebuilt only when either changes; the tap
    // runs before the caller's handler.
    val onClickTapped = remember(tap, onClick) { { tap(); onClick() } }
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(background)
            .clickable(onClickLabel = t("Share your progress"), role = Role.Button, onClick = onClickTapped)
            .semantics { contentDescription = t("Share your progress") },
        contentAlignment = Alignment.Center,
    ) {
        // The null description keeps the icon silent, since the Box semantics already carries the
        // label and would otherwise be announced twice.
        Icon(
            Icons.Filled.IosShare,
            null,
            Modifier.size(size * 0.5f),
            tint = if (overPhoto) Color(0xFF2D2921) else Theme.accentInk,
        )
    }
}

/**
 * Holds the share-sheet open/closed state, renders the share sheet while it's open, and hands back
 * the callback that opens it. The card is built from the stats the app model already has.
 */
@Composable
fun rememberShare(appModel: AppModel): () -> Unit {
    var showing by remember { mutableStateOf(false) }
    if (showing) {
        val forecast = appModel.forecast()
        // A missing forecast counts as 0.0 recovered years, so the card is still built.
        val recoveredYears = forecast?.recoveredYears ?: 0.0
        val lifetimeGoalYears = appModel.lifetimeGoalYears()
        // With a life forecast, the streak and the absent focus area come from the ledger;
        // otherwise the model's own day count and leading habit are used.
        val streakDays = if (appModel.hasLifeForecast) appModel.ledger.totalSmokeFreeDays else appModel.totalSmokeFreeDays
        val focusAreaName = if (appModel.hasLifeForecast) null else appModel.leadingHabit.name.lowercase()
        val layouts = ShareCard.available(
            recoveredYears = recoveredYears,
            goalYears = lifetimeGoalYears,
            totalSmokeFreeDays = streakDays,
            freeHabit = focusAreaName,
        )
        val onDismiss = remember { { showing = false } }
        ShareCardDialog(cards = layouts, onDismiss = onDismiss)
    }
    // Remembered once, so callers get the same opener across recompositions; the event is logged
    // on every call, even while already showing.
    return remember { { Stats.track("feature_opened", mapOf("feature" to "share")); showing = true } }
}

/*
 * Two composables for desktop screens: an app icon whose side length follows a text size in sp,
 * and a header that places a title in a full-width box with an optional trailing slot. The header
 * draws its colour and font from Theme, and both use fixed dp and sp values.
 */
/** App icon sized relative to the title font, clipped to a rounded square
 *  with a soft lift shadow. */
@Composable
fun TlvSidebarIcon(
    titleSp: Float = 34f,
    modifier: Modifier = Modifier,
) {
    // The sp value goes through the current density, so the icon grows with the user's font scale.
    // At the default 34sp, with density and font scale at 1, the side is 34dp × 2.175 = 73.95dp.
    val size = with(LocalDensity.current) { (titleSp.sp).toDp() } * 2.175f
    // The corner radius is 22.5% of the side, about 16.6dp for the 73.95dp default.
    val shape = RoundedCornerShape(size * 0.225f)
    // A null contentDescription makes the icon decorative for accessibility services. Shadow and
    // clip share one shape, so the shadow's outline follows the rounded corners.
    Image(
        painter = painterResource("tlv_icon.png"),
        contentDescription = null,
        modifier = modifier
            .size(size)
            .shadow(elevation = 4.dp, shape = shape, ambientColor = Color(0x33000000), spotColor = Color(0x33000000))
            .clip(shape),
    )
}

/** Screen title in the display serif, either centered or start-aligned.
 *  [trailing] (optional) sits at the right edge without affecting the
 *  title's alignment.
 */
@Composable
fun ScreenHeader(
    title: String,
    startAligned: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The Box's contentAlignment places only the title. The trailing child sets its own alignment.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .padding(bottom = 4.dp),
        contentAlignment = if (startAligned) Alignment.CenterStart else Alignment.Center,
    ) {
        // Centered titles keep wide horizontal insets so the trailing slot never overlaps them.
        Text(
            text = title,
            modifier = Modifier
                .padding(horizontal = if (startAligned) 4.dp else 52.dp)
                .semantics { heading() },
            color = Theme.textPrimary,
            fontSize = 34.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = Theme.displaySerif,
            textAlign = if (startAligned) TextAlign.Start else TextAlign.Center,
            lineHeight = 40.sp,
        )
        if (trailing != null) {
            // align overrides the Box's contentAlignment for this child. As the later child, it
            // draws on top of the title.
            Box(Modifier.align(Alignment.CenterEnd)) { trailing() }
        }
    }
}

/*
 * Renders a label whose font size shrinks until its widest word fits the available width, and can
 * tint one name in the accent colour. FitWords reads its width from BoxWithConstraints and asks
 * fitWordsSize for a size, which remember caches until an input changes. It then draws Text at
 * that size, using the styled string from accentedName when an accent is given. fitWordsSize
 * splits the text into words, measures each one unwrapped, and lowers the size by six percent per
 * pass down to the floor.
 */
// ── Fit-words ─────────────────────────────────────────────────────────────────
//
// Sizes to the WIDEST span of text WITHOUT breaking inside a word, stepping down
// smoothly to fit and never below `floor`.

/** Returns [text] with the first occurrence of the trimmed [name] drawn in the accent ink. */
@Composable
fun accentedName(text: String, name: String?): AnnotatedString {
    // A null, empty or all-space name yields the plain text with no styling.
    val n = name?.trim()?.takeIf { it.isNotEmpty() } ?: return AnnotatedString(text)
    // Only the first match is tinted; if the name is not found, the text comes back unstyled.
    val i = text.indexOf(n).takeIf { it >= 0 } ?: return AnnotatedString(text)
    return buildAnnotatedString {
        append(text)
        addStyle(SpanStyle(color = Theme.accentInk), i, i + n.length)
    }
}


/**
 * Fits against the box's width in px, the unit the words are measured in, and scales the line
 * height with the chosen size.
 */
@Composable
fun FitWords(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 12.sp,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign = TextAlign.Center,
    floor: TextUnit = 6.sp,
    fontFamily: FontFamily? = null,
    maxLines: Int = Int.MAX_VALUE,
    accent: String? = null,
    breakAtHyphens: Boolean = true,
) {
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(modifier) {
        fitWordsContent(measurer, text, fontSize, fontWeight, letterSpacing, floor, fontFamily, breakAtHyphens, accent, lineHeight, color, textAlign, maxLines)
    }
}

/**
 * The highest size (stepping down from [fontSize] to [floor]) at which the widest
 * span of [text] — measured with no wrapping — still fits [room].
 */
fun fitWordsSize(
    measurer: TextMeasurer,
    base: TextStyle,
    text: String,
    fontSize: TextUnit,
    fontWeight: FontWeight?,
    letterSpacing: TextUnit,
    room: Int,
    floor: TextUnit,
    fontFamily: FontFamily? = null,
    breakAtHyphens: Boolean = true,
): TextUnit {
    // A zero, negative or unbounded width gives no basis for shrinking, so the requested size is
    // returned unchanged.
    if (room <= 0 || room == Int.MAX_VALUE) return fontSize
    // Break only at hyphens (if requested) — never mid-syllable — so a long word
    // like "values-attachment" fits as "values-" / "attachment".
    val words = text.split(' ').filter { it.isNotEmpty() }.flatMap {
        if (breakAtHyphens) it.split(Regex("(?<=-)")).filter { t -> t.isNotEmpty() } else listOf(it)
    }
    // Blank text has nothing to measure.
    if (words.isEmpty()) return fontSize
    var size = fontSize.value
    while (true) {
        val span = base.merge(
            TextStyle(
                fontSize = size.sp,
                fontWeight = fontWeight,
                fontFamily = fontFamily,
                letterSpacing = letterSpacing,
            ),
        )
        // Each word is measured on a single line, so this is its full natural width at the current
        // size.
        val widest = words.maxOf { word -> measurer.measure(word, span, softWrap = false, maxLines = 1).size.width }
        // Returns as soon as the widest word fits, or once the floor is reached even if the word
        // still overflows.
        if (widest <= room || size <= floor.value) return size.sp
        // Example: from 12sp with floor 6sp the sizes run 12, 11.28, 10.60 and so on; the twelfth
        // step would give about 5.71, which is clamped to 6, and the floor test then ends the
        // loop.
        size = maxOf(floor.value, size * 0.94f)
    }
}

/*
 * Renders a horizontal row of statistic cells, each an equal-width column with an optional label,
 * an auto-sized value and an optional caption. The theme's divider colour is passed to
 * statRowDividers, which paints behind the cells. Clicks on a cell go to statCellTap together with
 * the tap area read from LocalTapArea.
 */
@Composable
fun StatRow(
  cells: List<StatCell>,
  // Upper bound for the auto-sized value text, which steps down from here to 14.sp.
  valueSize: Int = 30,
  modifier: Modifier = Modifier,
) {
  // Read once during composition and captured by every cell's click lambda.
  val area = LocalTapArea.current
  // The divider colour at 70% alpha, built once per composition and shared by all rules.
  val ruleColor = Theme.divider.copy(alpha = 0.7f)
  Row(
    modifier = modifier
      .fillMaxWidth()
      // Divider-coloured rules drawn behind the cells.
      .drawBehind { statRowDividers(cells, ruleColor) },
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.Top,
  ) {
    // Each column has weight 1f, so the cells share the width equally: three cells get a third
    // each. Only cells whose onClick is non-null become clickable, with the Button role.
    cells.forEach { cell ->
      Column(
        modifier = Modifier
          .weight(1f)
          .then(if (cell.onClick != null) Modifier.clickable(role = Role.Button) { statCellTap(cell, area) } else Modifier)
          .padding(horizontal = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        // A null label is skipped entirely, so the value moves up to the top of the column.
        cell.label?.let { label ->
          // Labels are uppercased in the active locale and drawn with loose tracking.
          FitWords(
            text = label.uppercase(L10n.locale), fontSize = 11.sp, color = Theme.textSecondary,
            letterSpacing = labelTracking(1.2f),
          )
        }
        // At most two lines; the size steps down from the caller's cap to 14.sp to fit the cell.
        BasicText(
          text = cell.value,
          modifier = Modifier.padding(top = 6.dp),
          style = TextStyle(
            color = Theme.textPrimary,
            fontWeight = FontWeight.Medium,
            fontFamily = Theme.displaySerif, textAlign = TextAlign.Center,
          ),
          maxLines = 2,
          autoSize = TextAutoSize.StepBased(minFontSize = 14.sp, maxFontSize = valueSize.sp, stepSize = 1.sp),
        )
        cell.caption?.let { caption ->
          // Tie-break the final word with a nbsp so it ends a line as a unit, never alone.
          val hard = caption.lastIndexOf(' ').takeIf { it > 0 }
          val text = if (hard != null) caption.replaceRange(hard, hard + 1, "\u00A0") else caption
          FitWords(
            text = text,
            modifier = Modifier.padding(top = 4.dp),
            fontSize = 12.sp,
            color = Theme.textSecondary,
            lineHeight = 17.sp,
          )
        }
      }
    }
  }
}

/*
 * Compose layout pieces for desktop screens: a padded card that stacks a header over its body,
 * title and subtitle text styled from Theme, a scrolling section that shows two content columns
 * side by side or stacked, and a row that gives two cards a shared height. The side-by-side choice
 * always comes from wantsTwoColumns, which compares the available width with
 * Theme.twoColumnContentWidth. EqualHeightRow measures both children and publishes each one's
 * height to the other through LocalRowMinHeight, which children read and apply themselves.
 */
/**
 * The 0.dp default means no minimum height wherever EqualHeightRow's side-by-side branch does not
 * provide a value.
 */
val LocalRowMinHeight = compositionLocalOf { 0.dp }

@Composable
fun BigCard(
    modifier: Modifier = Modifier,
    header: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(modifier = modifier) {
        // The header and body share one column, so both sit inside the same 18.dp inner padding.
        Column(modifier = Modifier.fillMaxWidth().padding(18.dp), content = {
            header()
            content()
        })
    }
}

@Composable
fun CardTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = Theme.textPrimary,
        fontSize = 20.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = Theme.displaySerif
    )
}

@Composable
fun CardSubtitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier.padding(top = 2.dp),
        color = Theme.textSecondary,
        fontSize = 13.sp,
    )
}

// ── Adaptive two-column section ──────────────────────────────────────────────
// Side by side once the available width reaches the theme's two-column width, stacked otherwise.
@Composable
fun AdaptiveTwoColumn(
    modifier: Modifier = Modifier,
    primaryWeight: Float = 0.5f,
    header: (@Composable () -> Unit)? = null,
    topPadding: Dp? = null,
    scrollState: androidx.compose.foundation.ScrollState = androidx.compose.foundation.rememberScrollState(),
    primary: @Composable ColumnScope.() -> Unit,
    secondary: @Composable ColumnScope.() -> Unit,
) {
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        val two = wantsTwoColumns()
        // An explicit topPadding wins; otherwise a narrow window with no topPadding gets 16.dp and
        // a wide one gets 28.dp.
        val pad = topPadding ?: if (two) 28.dp else 16.dp
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(start = if (two) 28.dp else 16.dp, end = if (two) 28.dp else 16.dp, bottom = 28.dp),
        ) {
            if (header != null) {
                Box(modifier = Modifier.padding(top = pad)) { header() }
            }
            if (two) {
                // With a header, pad sits above the header and a fixed 16.dp separates it from the
                // columns; without one, pad goes here instead.
                Row(modifier = Modifier.fillMaxWidth().padding(top = if (header != null) 16.dp else pad)) {
                    Column(modifier = Modifier.weight(primaryWeight), content = primary)
                    // The two weights always add up to 1, so a primaryWeight of 0.6 gives a 60/40
                    // split. Compose requires each weight to be positive, so primaryWeight must
                    // lie strictly between 0 and 1.
                    Column(modifier = Modifier.weight(1f - primaryWeight), content = secondary)
                }
            } else {
                Column(modifier = Modifier.fillMaxWidth().padding(top = if (header != null) 16.dp else pad), content = primary)
                // Only the stacked layout puts a fixed 16.dp gap between primary and secondary.
                Spacer(Modifier.height(16.dp))
                Column(modifier = Modifier.fillMaxWidth(), content = secondary)
            }
        }
    }
}

/**
 * Because the test is >=, a width exactly equal to the threshold already counts as wide.
 */
fun BoxWithConstraintsScope.wantsTwoColumns(): Boolean = maxWidth >= Theme.twoColumnContentWidth

// ── Equal-height paired cards ─────────────────────────────────────────────────
@Composable
fun EqualHeightRow(
    modifier: Modifier = Modifier,
    gap: Dp = 20.dp,
    first: @Composable () -> Unit,
    second: @Composable () -> Unit,
) {
    BoxWithConstraints(modifier = modifier) {
        // Measured heights of both cards; each card gets the other's as its minimum, so the
        // shorter one grows to the taller.
        var a by remember { mutableIntStateOf(0) }
        var b by remember { mutableIntStateOf(0) }
        // a and b are pixel heights from onSizeChanged, converted to dp. On the first frame both
        // are 0, so the minimum is 0.dp. After measuring, heights of 300px and 420px at density 2
        // give 150.dp and 210.dp.
        val firstMinHeight = with(LocalDensity.current) { b.toDp() }
        val secondMinHeight = with(LocalDensity.current) { a.toDp() }
        if (wantsTwoColumns()) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(gap)) {
                // Each height write changes state and causes recomposition. A card's own height
                // never comes back as its minimum, so when the taller card shrinks or the window
                // widens, the other card shrinks with it.
                Box(modifier = Modifier.weight(1f).onSizeChanged { a = it.height }) {
                    CompositionLocalProvider(LocalRowMinHeight provides firstMinHeight) { first() }
                }
                Box(modifier = Modifier.weight(1f).onSizeChanged { b = it.height }) {
                    CompositionLocalProvider(LocalRowMinHeight provides secondMinHeight) { second() }
                }
            }
        } else {
            // Stacked cards get no LocalRowMinHeight from here, so they see the surrounding value.
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(gap)) {
                first()
                second()
            }
        }
    }
}

/**
 * Gives the same width test to callers that hold the scope as a value rather than as a receiver.
 */
fun wantsTwoColumnsIn(scope: BoxWithConstraintsScope): Boolean = with(scope) { wantsTwoColumns() }

/**
 * A tap is recorded only when both area and tag are non-null; otherwise the call does nothing.
 */
private fun statRowAreaTap(area: String?, tag: String?) {
    if (tag != null && area != null) {
        Stats.tap(area, tag)
    }
}

/*
 * Supplies small pieces of a Compose screen: semantics for the share button and the title, a
 * width-fitting text composable, stat-row divider drawing and a stat-cell tap handler. The fitting
 * text reads the container's maximum width from its constraints and gets a font size from
 * fitWordsSize. It then rewrites hyphens in the text and the accent, scales the line height to
 * match the chosen size, and renders full width. Dividers split the draw area into equal-width
 * columns, one per cell.
 */
private fun SemanticsPropertyReceiver.shareIconButtonSemantics() {
    // The description goes through t, so screen readers hear the translated phrase.
    contentDescription = t("Share your progress")
}

/** Marks the screen title as a heading for accessibility services. */
private fun SemanticsPropertyReceiver.screenHeaderSemantics() {
    heading()
}

/** Text whose size steps down to the largest that whole-word-fits the container width, never
 *  below [floor]. */
@Composable
private fun BoxWithConstraintsScope.fitWordsContent(
    measurer: TextMeasurer,
    text: String,
    fontSize: TextUnit,
    fontWeight: FontWeight?,
    letterSpacing: TextUnit,
    floor: TextUnit,
    fontFamily: FontFamily?,
    breakAtHyphens: Boolean,
    accent: String?,
    lineHeight: TextUnit,
    color: Color,
    textAlign: TextAlign,
    maxLines: Int,
) {
    // This width is the pixel maximum of the enclosing box, passed to fitWordsSize as the room to
    // fit.
    val room = constraints.maxWidth
    val style = LocalTextStyle.current
    val size = fitWordsSize(measurer, style, text, fontSize, fontWeight, letterSpacing, room, floor, fontFamily, breakAtHyphens)
    // Hyphens become break points when breakAtHyphens is set, otherwise non-breaking hyphens.
    val display = accentedName(if (breakAtHyphens) text.replace("-", "-\u200B") else text.replace("-", "\u2011"), if (breakAtHyphens) accent?.replace("-", "-\u200B") else accent?.replace("-", "\u2011"))
    // Unspecified passes through unchanged. For example, lineHeight 40sp with fontSize 32sp shrunk
    // to 24sp gives 40 × 0.75 = 30sp.
    val scaled = if (lineHeight == TextUnit.Unspecified) lineHeight
        else lineHeight * (size.value / fontSize.value)   // keep stacked lines tight when shrunk
    Text(
        display,
        color = color,
        fontSize = size,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        letterSpacing = letterSpacing,
        textAlign = textAlign,
        lineHeight = scaled,
        maxLines = maxLines,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * The stat-row separators: one rule per gap between cells, `cells.size - 1` in all.
 */
private fun DrawScope.statRowDividers(cells: List<StatCell>, rule: Color) {
    for (edge in 1 until cells.size) {                 // gap i sits left of cell i; none trails
        // Columns are equal width. For 3 cells on a 300px width, lines fall at x = 100 and 200. An
        // empty or one-cell list draws nothing.
        val x = size.width * edge / cells.size
        // Each line is inset 4dp from the top and bottom, with a 1dp stroke.
        drawLine(rule, Offset(x, 4.dp.toPx()), Offset(x, size.height - 4.dp.toPx()), 1.dp.toPx())
    }
}

/** A stat-row cell tap: logs it for the area, then runs the cell's action. */
private fun statCellTap(cell: StatCell, area: String?) {
    // The tap is logged before the cell's own action runs.
    statRowAreaTap(area, cell.tag)
    cell.onClick?.invoke()
}
