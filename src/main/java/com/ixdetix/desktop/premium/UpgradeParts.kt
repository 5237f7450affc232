/*
 * Renders a set of selectable plan tiles. A tile is shown as selected when its productId equals
 * selectedId, and every tile reports clicks through the shared onSelect callback. The caller owns
 * the selection and must pass the new id back to update it. A null selectedId leaves every tile
 * unselected.
 */
package com.ixdetix.desktop.premium

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontFamily
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.accentedName
import com.ixdetix.desktop.onboarding.ReasonTimeHero
import com.ixdetix.domain.PremiumFeature
import com.ixdetix.format.i18n.t
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material3.Icon
import androidx.compose.foundation.Image
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Laptop
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.TrendingDown
import androidx.compose.material.icons.outlined.Watch
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role

// Lays out the offer plan tiles in a column: the first plan in a full-width tile,
// then an optional heading and the remaining plans side by side in a row.
@Composable
fun OfferPlanPicker(
    options: List<OfferPlanOption>,
    selectedId: String?,
    otherHeading: String? = null,
    onSelect: (String) -> Unit,
) {
    // An empty options list produces an empty column with nothing inside.
    Column(
        modifier = Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Primary plan large up top
        options.firstOrNull()?.let { primary ->
            PlanTile(
                option = primary, large = true,
                on = primary.productId == selectedId,
                modifier = Modifier.fillMaxWidth(), onSelect = onSelect,
            )
        }
        // The heading and the row appear only when there are at least two plans, so with a single
        // plan a given heading is dropped.
        if (options.size > 1) {
            otherHeading?.let { Text(it, color = Theme.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            // the rest sit in a row; tiles are the same height
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weights split the width evenly: with four plans, the three remaining tiles
                // each get a third of the width left after the two 8 dp gaps. The row's
                // IntrinsicSize.Max height, together with fillMaxSize, stretches each tile to the
                // height of the tallest one.
                options.drop(1).forEach { opt ->
                    PlanTile(
                        option = opt, large = false,
                        on = opt.productId == selectedId,
                        modifier = Modifier.weight(1f).fillMaxSize(), onSelect = onSelect,
                    )
                }
            }
        }
    }
}

/*
 * Draws one selectable plan tile for an upgrade offer, filled from an OfferPlanOption. A large
 * tile spans the full width and shows the total price, while a compact tile fills the space its
 * caller gives it and splits the amount from its unit. Tapping anywhere on the card reports the
 * option's productId through onSelect. The on flag only adds an accent border.
 */
/**
 * The caller's modifier sets the outer Box's size. The Column fills that box (compact) or its
 * width (large), so sizing is chosen outside this function.
 */
@Composable
private fun PlanTile(
    option: OfferPlanOption,
    large: Boolean,
    on: Boolean,
    modifier: Modifier,
    onSelect: (String) -> Unit,
) {
    // The Box lets the optional pill sit on top of the card. The pill aligns itself to the top
    // centre, so the TopStart default only places the Column.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        // Unselected cards get a 0dp transparent stroke instead of no border. The clickable comes
        // before the padding, so taps on the padding count too, and the 16dp top padding keeps the
        // name clear of the pill.
        Column(
            modifier = (if (large) Modifier.fillMaxWidth() else Modifier.fillMaxSize())
                .clip(Theme.cardShape)
                .background(Theme.cardBackground)
                .border(
                    if (on) BorderStroke(2.dp, Theme.accent) else BorderStroke(0.dp, Color.Transparent),
                    Theme.cardShape,
                )
                .clickable { onSelect(option.productId) }
                .padding(start = 8.dp, top = 16.dp, end = 8.dp, bottom = if (large) 12.dp else 10.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(option.name, color = Theme.textSecondary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // The text depends on the mode. Large shows total at 24sp; compact shows only the
            // first part of amountAndUnit, with the second part on the next line.
            Text(
                if (large) option.total else option.amountAndUnit.first,
                color = Theme.textPrimary,
                fontSize = if (large) 24.sp else 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
            // An empty unit becomes a single space, so the line still takes up height in compact
            // tiles.
            if (!large) Text(
                option.amountAndUnit.second.ifEmpty { " " },
                color = Theme.textSecondary,
                fontSize = 13.sp,
            )
            // A null monthly is shown as a space for the same reason, keeping this last line
            // present in every tile.
            Text(
                option.monthly ?: " ",
                color = Theme.textSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
        // Because it is drawn after the Column, the pill paints over the card, and the -12dp
        // offset lifts it across the top edge.
        option.pill?.let {
            Text(
                it,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = (-12).dp)
                    .background(Theme.accent, RoundedCornerShape(50))
                    .padding(horizontal = if (large) 10.dp else 7.dp, vertical = 3.dp),
                color = Theme.onAccent,
                fontSize = if (large) 12.sp else 11.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}

/*
 * Builds the pieces of the upgrade offer screen. PinnedOfferLayout stacks a pinned part with the
 * main content. It either scrolls the two together or scrolls the content above the pinned part.
 * OfferHeader renders a headline sized to its length, then a hero area and an optional subtext.
 * The hero area is a feature picture card or a reason/time hero. A fixed list pairs translated
 * headings with the premium features shown under each.
 */
/**
 * Passing null for scroll puts both parts in one scroll view. Any non-null state, including the
 * default fresh one, splits the screen: the content scrolls with that state and the pinned part
 * stays below it.
 */
@Composable
fun PinnedOfferLayout(
    pinned: @Composable () -> Unit,
    scroll: ScrollState? = rememberScrollState(),
    content: @Composable () -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // At 700dp wide the column aligns to the start and uses top padding L. At 400dp it centres
        // its children and uses XL.
        val wide = maxWidth >= 640.dp
        Column(
            Modifier.fillMaxSize(),
            horizontalAlignment = if (wide) Alignment.Start else Alignment.CenterHorizontally,
        ) {
            // The default argument always remembers a new state. Callers must pass null explicitly
            // to get the combined scroll.
            if (scroll == null) {
                // Single view: pinned part and content scroll together
                Column(
                    Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                        .widthIn(max = 640.dp)
                        .padding(PaddingValues(
                            top = if (wide) Theme.Space.L else Theme.Space.XL,
                            bottom = Theme.Space.S,
                        )),
                ) {
                    pinned()
                    content()
                }
            } else {
                // The content scrolls with the given state in the height the pinned part leaves.
                Column(
                    Modifier.fillMaxWidth().weight(1f).widthIn(max = 640.dp).verticalScroll(scroll)
                        .padding(PaddingValues(
                            top = if (wide) Theme.Space.L else Theme.Space.XL,
                            bottom = Theme.Space.S,
                        )),
                ) { content() }
                // The pinned part stays below it, at its own height.
                Column(
                    Modifier.widthIn(max = 640.dp).fillMaxWidth().padding(vertical = Theme.Space.S),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) { pinned() }
            }
        }
    }
}

/**
 * Offer heading. With a feature and an app model, the hero area is the
 * feature's own picture card; otherwise the reason/time hero stands alone.
 */
@Composable
fun OfferHeader(
    title: String, accent: String?, photo: ImageBitmap?,
    reason: String, timeText: String, subtext: String?,
    feature: PremiumFeature? = null, heroLabel: String? = null,
    appModel: AppModel? = null,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // Scale the headline to its length so a long one doesn't shatter into
        // one word a line. Then bind the last two words with a non-breaking
        // space so it can never orphan a single word onto its own line.
        val headlineSize = when {
            // A 50-character title falls in the middle band and gets 26sp, with a line height of
            // 26 × 1.17 ≈ 30.4sp.
            title.length > 60 -> 23.sp
            title.length > 45 -> 26.sp
            else -> 30.sp
        }
        // If the title has no space, lastIndexOf returns -1. If its only space is at index 0,
        // nothing is bound. In both cases the title passes through unchanged.
        val bound = title.lastIndexOf(' ').let { if (it > 0) title.replaceRange(it, it + 1, "\u00A0") else title }
        Text(accentedName(bound, accent), fontSize = headlineSize,
            fontWeight = FontWeight.Medium, color = Theme.textPrimary,
            fontFamily = FontFamily.Serif, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(), lineHeight = headlineSize * 1.17f,
            maxLines = 3)
        // Both the feature and the app model must be present. A feature given without an app model
        // falls back to the reason/time hero.
        if (feature != null && appModel != null) {
            FeaturePictureCard(feature, accent, appModel, photo)
        } else {
            // When heroLabel is null, the hero shows the translated default label instead.
            ReasonTimeHero(reason, timeText, photo,
                Modifier.fillMaxWidth().height(260.dp),
                heroLabel ?: t("TIME YOU CAN WIN BACK"))
        }
        // A null or empty subtext adds no Text at all. This means no extra 16dp gap is spaced
        // below the hero.
        if (!subtext.isNullOrEmpty()) { Text(subtext,
            color = Theme.textSecondary, fontSize = 16.sp,
            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()) }
    }
}

/** Premium features grouped under their headings. */
private val FEATURE_GROUPS: List<Pair<String, List<PremiumFeature>>>
    get() = listOf(
    t("See your number at a glance") to listOf(PremiumFeature.WIDGETS, PremiumFeature.WATCH_APP),
    t("Keep what you save") to listOf(
        PremiumFeature.MONEY_SAVED, PremiumFeature.QUIT_PLAN),
    t("Your days, everywhere") to listOf(PremiumFeature.CROSS_DEVICE_SYNC,
        PremiumFeature.HEALTH_TIMELINE, PremiumFeature.CRAVING_HISTORY),
    t("Yours alone") to listOf(PremiumFeature.EXPORT, PremiumFeature.APP_LOCK),
)

/*
 * Builds the premium upgrade pitch as one centered column: a heading row, then one block for each
 * entry of FEATURE_GROUPS in iteration order. Each entry is destructured into a group title and
 * its features, and every feature gets an icon and a line of text. The only state involved is the
 * three parameters. hasLifeForecast only filters the feature lists and never changes the heading
 * row.
 */
// Heading between optional down arrows, then each feature group with its title
// and a row of feature icons and lines.
@Composable
fun FeatureBucketsView(
    heading: String = t("Carry on with the full Long View experience"),
    arrows: Boolean = true,
    hasLifeForecast: Boolean = true,
) {
    // Spacing of 22dp separates the heading row from each group block. Centering keeps narrower
    // rows in the middle of the full width.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The arrows are decorative (null content description) and appear as a matched pair on
            // both sides, or not at all.
            if (arrows) {
                Icon(
                    Icons.Filled.ArrowDownward, null, Modifier.size(20.dp),
                    tint = Theme.accentInk,
                )
            }
            // With weight(1f, fill = false), the heading may take the width left after the arrows
            // and wraps within it. It does not stretch, so the arrows stay next to the text.
            Text(
                heading,
                modifier = Modifier.weight(1f, fill = false),
                color = Theme.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Serif,
                textAlign = TextAlign.Center,
            )
            if (arrows) {
                Icon(
                    Icons.Filled.ArrowDownward, null, Modifier.size(20.dp),
                    tint = Theme.accentInk,
                )
            }
        }
        for ((group, allFeatures) in FEATURE_GROUPS) {
            // The health timeline is left out when there is no life forecast.
            val features = allFeatures.filter { !(!hasLifeForecast && it == PremiumFeature.HEALTH_TIMELINE) }
            // If filtering leaves a group empty, its uppercase title still shows above an empty
            // row.
            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Kotlin's uppercase() ignores the locale, so the title casing is the same on
                // every system.
                Text(
                    group.uppercase(),
                    color = Theme.textSecondary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.8.sp,
                )
                // IntrinsicSize.Max makes the row as tall as its tallest column. Top alignment
                // lines up the icons even when the text lines wrap to different heights.
                Row(
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (f in features) {
                        // Equal weights split the width evenly. For example, three features in a
                        // 300dp row each get (300 − 2×14) / 3 ≈ 90.7dp.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            FeatureIcon(featureIcon(f), 40.dp)
                            Text(
                                f.upgradeLine(),
                                color = Theme.textPrimary,
                                fontSize = 14.sp,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
        }
    }
}

/*
 * Builds parts of an upgrade screen: a round photo, a centered card and centered text lines, along
 * with translated offer sentences for premium features. For an offer, offerLine turns each other
 * feature into an owned phrase with ownedPhrase and joins those phrases into one list with
 * joinNatural. It then places that list into the sentence chosen by the receiving feature, with
 * every string going through t. The composables are independent and callers nest them, for example
 * LetterLine calls inside a LetterCard.
 */
@Composable
fun LeeBioPhoto(size: Dp) {
    // Crop scales the image to fill the square of the given size and cuts off the overflow, and
    // TopCenter keeps the top edge. The circle clip then rounds the square, and the null
    // description means accessibility services pass over it.
    Image(
        painter = painterResource("jordan_founder.jpg"),
        contentDescription = null,
        modifier = Modifier.size(size).clip(CircleShape),
        alignment = Alignment.TopCenter,
        contentScale = ContentScale.Crop,
    )
}

@Composable
fun LetterCard(content: @Composable () -> Unit) {
    // Padding comes after clip and background, so the card color fills the whole card and the
    // content sits 20dp inside it, with 14dp between children.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Theme.cardShape)
            .background(Theme.cardBackground)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        content()
    }
}

@Composable
fun LetterLine(text: String) {
    Text(
        text = text,
        color = Theme.textPrimary,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
    )
}

/** e.g. ["a", "b"] -> "a and b"; three or more items are joined with commas before the final "and". */
internal fun joinNatural(items: List<String>): String {
    // For example, ["a", "b", "c"] gives "a, b" from dropLast, then "a, b, and c". Empty input
    // returns an empty string, but offerLine returns before calling this when its list is empty.
    return when (items.size) {
        0 -> ""
        1 -> items[0]
        // Positional arguments let a translation reorder the two items.
        2 -> t("%1\$s and %2\$s", items[0], items[1])
        else -> t("%1\$s, and %2\$s", items.dropLast(1).joinToString(", "), items.last())
    }
}

/** This feature, named as something the user owns. */
fun PremiumFeature.ownedPhrase(): String {
    // This when has no else branch, so a new enum value will not compile until it has a phrase
    // here.
    return when (this) {
        PremiumFeature.WIDGETS -> t("your widgets")
        PremiumFeature.WATCH_APP -> t("your Wear OS watch app")
        PremiumFeature.MONEY_SAVED -> t("your savings")
        PremiumFeature.QUIT_PLAN -> t("your Walk Down Plan")
        PremiumFeature.CROSS_DEVICE_SYNC -> t("your synced days")
        PremiumFeature.HEALTH_TIMELINE -> t("your recovery timeline")
        PremiumFeature.CRAVING_HISTORY -> t("your craving history")
        PremiumFeature.EXPORT -> t("your exports")
        PremiumFeature.APP_LOCK -> t("your app lock")
    }
}

/**
 * The offer line for this feature, naming the [others] as things the user owns.
 * Falls back to a plain line when [others] is empty.
 */
fun PremiumFeature.offerLine(others: List<PremiumFeature>): String {
    if (others.isEmpty()) return t("Keep your progress going.")
    // For example, [WIDGETS, EXPORT] gives "your widgets and your exports".
    val things = joinNatural(others.map { it.ownedPhrase() })
    return when (this) {
        // The receiver only chooses the sentence, and only the others are named in it.
        PremiumFeature.WIDGETS -> t("Put %1\$s on your desktop, in view every day.", things)
        PremiumFeature.WATCH_APP -> t("Take %1\$s with you, on your wrist.", things)
        PremiumFeature.MONEY_SAVED -> t("See what you keep, next to %1\$s.", things)
        PremiumFeature.QUIT_PLAN -> t("Keep %1\$s in step with your Walk Down Plan.", things)
        PremiumFeature.CROSS_DEVICE_SYNC -> t("Have %1\$s on every device you use.", things)
        PremiumFeature.HEALTH_TIMELINE -> t("See %1\$s alongside your recovery, date by date.", things)
        PremiumFeature.CRAVING_HISTORY -> t("See when cravings came and how you got through each one, next to %1\$s.", things)
        // A non-breaking space keeps the last word on the same line as the one before it.
        PremiumFeature.EXPORT -> t("Take %1\$s with you, in a file you keep.", things).replace(" (\\S+)$".toRegex(), "\u00A0$1")
        PremiumFeature.APP_LOCK -> t("Keep %1\$s private behind your app lock.", things)
    }
}

@Composable
fun MaybeLaterButton(onClick: () -> Unit) {
    // The clip comes before clickable so the press indication stays inside the 12.dp rounded
    // shape. The padding comes after clickable, so the padded area also responds to clicks.
    Text(
        t("Maybe Later"),
        modifier =
            Modifier
                .clip(RoundedCornerShape(12.dp))
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = 32.dp, vertical = 12.dp),
        color = Theme.accentInk,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}

/** The icon that stands for a premium feature. */
fun featureIcon(f: PremiumFeature): ImageVector = when (f) {
    PremiumFeature.WIDGETS -> Icons.Outlined.Laptop
    PremiumFeature.WATCH_APP -> Icons.Outlined.Watch
    PremiumFeature.MONEY_SAVED -> Icons.Outlined.Payments
    PremiumFeature.QUIT_PLAN -> Icons.Outlined.TrendingDown
    PremiumFeature.CROSS_DEVICE_SYNC -> Icons.Outlined.SwapHoriz
    PremiumFeature.HEALTH_TIMELINE -> Icons.Outlined.Favorite
    PremiumFeature.CRAVING_HISTORY -> Icons.Outlined.History
    PremiumFeature.EXPORT -> Icons.Outlined.Description
    PremiumFeature.APP_LOCK -> Icons.Outlined.Lock
}

/** A feature icon in the accent colour on a round tinted disc of the given size. */
@Composable
fun FeatureIcon(icon: ImageVector, size: Dp) {
    Box(
        Modifier.size(size).clip(CircleShape).background(Theme.accent.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, null, Modifier.size(size * 0.55f), tint = Theme.accent)
    }
}

/** The features the user has used, as a card of icon tiles, three to a row. */
@Composable
fun FeatureGridBox(features: List<PremiumFeature>) {
    LetterCard {
        for (row in features.chunked(3)) {
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (f in row) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        FeatureIcon(featureIcon(f), 36.dp)
                        Text(f.tileTitle(), color = Theme.textPrimary, fontSize = 13.sp, textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
}
