/*
 * Builds the upgrade offer screen and the plan data it shows. OfferContent derives the title,
 * subtext and screen id from the mode, keeps only the plan options named in the offer history, and
 * lays the page out as a scrolling part above a pinned purchase area. The selected PlanKind sets
 * the buy button label (buyTitle), the terms text (termsFor) and the value passed to onBuy.
 * webOptions turns web prices into locale-formatted options whose productId is a PlanKind name,
 * and rememberOfferPhoto decodes the header photo once for each byte array.
 */
package com.ixdetix.desktop.premium

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.onboarding.FinePrint
import com.ixdetix.desktop.onboarding.ProfileName
import com.ixdetix.domain.Habit
import com.ixdetix.domain.OfferButtonId
import com.ixdetix.domain.OfferHistory
import com.ixdetix.domain.OfferScreenId
import com.ixdetix.domain.PremiumFeature
import com.ixdetix.domain.PremiumUsage
import com.ixdetix.domain.ProfileNameRules
import com.ixdetix.domain.YearlyPlanPricing
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t
import com.ixdetix.license.PlanKind
import com.ixdetix.license.WebPrices

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Currency

import org.jetbrains.skia.Image

/**
 * The upgrade offer page: a scrolling header and letter that depend on the mode, with the plan picker,
 * the buy button, the notice and the fine print pinned below.
 */
@Composable
fun OfferContent(
    mode: OfferMode,
    photoBytes: ByteArray?,
    reason: String?,
    history: OfferHistory,
    options: List<OfferPlanOption>,
    isLoading: Boolean,
    isWorking: Boolean,
    notice: String?,
    selected: PlanKind,
    onSelect: (PlanKind) -> Unit,
    tappedFeature: PremiumFeature?,
    usage: PremiumUsage,
    timeText: String,
    onBuy: (PlanKind, String) -> Unit,
    onButton: (String) -> Unit,
    onClose: () -> Unit,
    isSignedIn: Boolean,
    onSignIn: () -> Unit,
    appModel: AppModel? = null,
) {
    val photo = rememberOfferPhoto(photoBytes)
    // Only the options whose plan appears in the offer history.
    val planOptions = remember(options, history) {
        // Options match history plans by comparing PlanKind.name with productId, which is the form
        // webOptions produces. An empty history leaves no options, so the pinned area shows the
        // unavailable text and the buy button is disabled. The remember keys make this run again
        // only when options or history change.
        options.filter { option ->
            history.plans.any { it.toPlanKind().name == option.productId }
        }
    }
    // Without an appModel, the life forecast counts as present.
    val used = usage.gridFeatures(hasLifeForecast = appModel?.hasLifeForecast ?: true)
    val habit = appModel?.leadingHabit ?: Habit.CIGARETTES
    val reasonText = reason?.trim().orEmpty()
    // The fallback calls used.first(), which requires gridFeatures to return at least one feature;
    // a blank or whitespace-only reason also falls back.
    val reasonTitle = reasonText.ifEmpty { used.first().headline(habit) }
    val name = ProfileNameRules.normalized(ProfileName.get())

    val title = when (mode) {
        // An empty normalized name is passed as null, so the copy functions can leave out the
        // name.
        OfferMode.TAPPED_FEATURE -> OfferCopy.named((tappedFeature ?: used.first()).headline(habit), name.ifEmpty { null })
        OfferMode.LATER -> OfferCopy.later(name.ifEmpty { null }, appModel?.totalSmokeFreeDays ?: 0)
        OfferMode.DAY_THREE -> OfferCopy.dayThree(name.ifEmpty { null })
    }
    val subtext = when (mode) {
        // In tapped mode the subtext lists up to three other used features and is null when no
        // feature was tapped; other modes list the first three used features.
        OfferMode.TAPPED_FEATURE ->
            tappedFeature?.let { it.offerLine(used.filterNot { f -> f == tappedFeature }.take(3)) }
        else -> OfferCopy.keepLine(used.take(3), reasonTitle)
    }
    // The screen id is passed to FinePrint below.
    val screenId = when (mode) {
        OfferMode.TAPPED_FEATURE -> OfferScreenId.TAPPED_FEATURE.id
        OfferMode.LATER -> OfferScreenId.LATER_UPGRADE.id
        OfferMode.DAY_THREE -> OfferScreenId.DAY3_ENDING.id
    }

    // One captured selection feeds the picker highlight, the button label, the terms and the buy
    // callback, so they always agree.
    val kind = selected
    PinnedOfferLayout(
        pinned = {
            when {
                isLoading -> CircularProgressIndicator(color = Theme.accent)
                planOptions.isEmpty() -> Text(
                    t("Plans are not available right now."),
                    color = Theme.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                )
                else -> OfferPlanPicker(
                    options = planOptions,
                    selectedId = kind.name,
                    otherHeading = if (mode == OfferMode.DAY_THREE) t("Other ways to carry on") else null,
                    onSelect = { onSelect(PlanKind.valueOf(it)) },
                )
            }
            PrimaryButton(
                text = if (isWorking) t("Working...") else buyTitle(kind),
                enabled = planOptions.isNotEmpty() && !isWorking,
                onClick = { onBuy(kind, OfferButtonId.SAVE_PINNED.id) },
            )
            if (notice != null) {
                Text(notice, color = Theme.textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
            FinePrint(termsFor(kind), screenId)
        },
        content = {
            val pictureFeature = when (mode) {
                // Day three shows no feature picture; the other modes fall back to the first used
                // feature.
                OfferMode.TAPPED_FEATURE -> tappedFeature ?: used.first()
                OfferMode.LATER -> used.first()
                OfferMode.DAY_THREE -> null
            }
            // Without the life forecast, the header shows the smoke-free day count instead of the time text.
            val free = appModel?.let { !it.hasLifeForecast } ?: false
            OfferHeader(
                title,
                name.ifEmpty { null },
                photo,
                reasonTitle,
                if (free) Format.days(appModel!!.totalSmokeFreeDays) else timeText,
                subtext,
                pictureFeature,
                if (free) Format.daysWithoutLabel(appModel!!.leadingHabit) else null,
                appModel,
            )
            when (mode) {
                OfferMode.TAPPED_FEATURE -> {
                    LetterCard {
                        LetterLine(t("Hi- Sam here again! I hope you’re enjoying The Long View."))
                        LeeBioPhoto(84.dp)
                        // %% yields a literal percent sign in the formatted text; %1$s is the tile
                        // title of the tapped feature, or of the first used feature.
                        LetterLine(t("You can enable access to %1\$s for 20%% off now.", (tappedFeature ?: used.first()).tileTitle()))
                    }
                    FeatureBucketsView(hasLifeForecast = appModel?.hasLifeForecast ?: true)
                }
                OfferMode.LATER -> {
                    FeatureGridBox(used)
                    FeatureBucketsView(hasLifeForecast = appModel?.hasLifeForecast ?: true)
                }
                OfferMode.DAY_THREE -> {
                    LetterCard {
                        LetterLine(t("Hi- Sam here again! I hope you’re enjoying The Long View."))
                        LeeBioPhoto(84.dp)
                    }
                    FeatureGridBox(used)
                    FeatureBucketsView(hasLifeForecast = appModel?.hasLifeForecast ?: true)
                }
            }
            MaybeLaterButton {
                // The button id is reported before the screen closes.
                onButton(OfferButtonId.MAYBE_LATER.id)
                onClose()
            }
            if (!isSignedIn) {
                // Shown only to signed-out users; the tap is logged before sign-in starts.
                TextLinkButton(
                    t("Bought a plan before? Sign in"),
                    onClick = {
                        Stats.tap("upgrade", "sign_in")
                        onSignIn()
                    },
                )
            }
        },
    )
}

/**
 * The card-trial yearly plan maps to ANNUAL and the buy-now yearly plan to ANNUAL_NOW; the when
 * has no else branch, so a new Plan value must be given a mapping here.
 */
private fun OfferHistory.Plan.toPlanKind(): PlanKind = when (this) {
    OfferHistory.Plan.YEARLY_BUY_NOW -> PlanKind.ANNUAL_NOW
    OfferHistory.Plan.YEARLY_CARD_TRIAL -> PlanKind.ANNUAL
    OfferHistory.Plan.LIFETIME -> PlanKind.LIFETIME
    OfferHistory.Plan.MONTHLY -> PlanKind.MONTHLY
}

/**
 * Button label for each plan kind, shown while no purchase is in progress.
 */
fun buyTitle(kind: PlanKind): String = when (kind) {
    PlanKind.ANNUAL -> t("Start complimentary access")
    PlanKind.ANNUAL_NOW -> t("Save 20% now")
    PlanKind.MONTHLY -> t("Subscribe")
    PlanKind.LIFETIME -> t("Buy Lifetime")
}

fun termsFor(kind: PlanKind): String = when (kind) {
    PlanKind.ANNUAL ->
        t("Complimentary access for 3 days, then billed annually. Renews until canceled. Cancel from Settings.")
    PlanKind.ANNUAL_NOW, PlanKind.MONTHLY -> t("Renews until canceled.")
    PlanKind.LIFETIME -> ""
}

/** The given photo, or the bundled default when none is given; null if it cannot be decoded. */
@Composable
fun rememberOfferPhoto(bytes: ByteArray?): ImageBitmap? =
    remember(bytes) {
        // runCatching returns null when the resource is missing (the !! throws) or the bytes
        // cannot be decoded. remember compares ByteArray keys by reference, so passing a new array
        // with the same content decodes again.
        runCatching {
            // With no bytes, the bundled image is loaded through the thread's context class
            // loader.
            val data = bytes ?: Thread.currentThread().contextClassLoader
                .getResourceAsStream("default_reason_photo.jpg")!!
                .use { it.readBytes() }
            Image.makeFromEncoded(data).toComposeImageBitmap()
        }.getOrNull()
    }

/**
 * Web plan options priced in the buyer's currency; with [firstYear] the annual "now" plan shows the
 * discounted first-year price.
 */
fun webOptions(
    prices: WebPrices,
    firstYear: Boolean = false,
): List<OfferPlanOption> {
    // Zero-decimal currencies have no cents: show a whole amount.
    val digits = if (prices.zeroDecimal) 0 else 2
    // Currency.getInstance needs an uppercase ISO 4217 code and throws for an unknown one. Fixing
    // both fraction limits means a zero-decimal currency prints 1200 instead of 1200.00, and other
    // currencies always show two digits.
    val format = NumberFormat.getCurrencyInstance(L10n.locale).apply {
        currency = Currency.getInstance(prices.currency.uppercase())
        minimumFractionDigits = digits
        maximumFractionDigits = digits
    }
    fun money(v: BigDecimal): String = format.format(v)
    fun perMonth(v: BigDecimal) = t("%1\$s/month", money(YearlyPlanPricing.perMonth(v, digits)))
    // In first-year mode the yearly amount is the first value from webFirstYearPrices; otherwise
    // it is the full annualNow price.
    val nowAmount = if (firstYear) webFirstYearPrices(prices).first else money(prices.annualNow)
    // Options are listed as annual now, annual trial, lifetime, then monthly; only the two annual
    // options have a per-month line.
    val list = listOf(
        OfferPlanOption(
            PlanKind.ANNUAL_NOW.name, t("Annual"),
            if (firstYear) t("Save 25% Now") else t("Save 20% now"),
            t("%1\$s a year", nowAmount),
            perMonth(
                if (firstYear) prices.annualNow.multiply(BigDecimal("0.75")).setScale(digits, RoundingMode.HALF_UP)
                else prices.annualNow,
            ),
        ),
        OfferPlanOption(PlanKind.ANNUAL.name, t("Annual"), t("Complimentary access for 3 days"),
            t("%1\$s a year", money(prices.annual)), perMonth(prices.annual)),
        OfferPlanOption(PlanKind.LIFETIME.name, t("Lifetime"), t("One Time"),
            t("%1\$s once", money(prices.lifetime)), null),
        OfferPlanOption(PlanKind.MONTHLY.name, t("Monthly"), null,
            t("%1\$s a month", money(prices.monthly)), null),
    )
    // The list is freshly built on each call, so callers always get prices in the current locale.
    return list
}

/**
 * The annual "now" plan's first-year price (25% off, as [webOptions] shows it) and its renewal
 * price, both formatted in the buyer's currency.
 */
fun webFirstYearPrices(prices: WebPrices): Pair<String, String> {
    val digits = if (prices.zeroDecimal) 0 else 2
    val format = NumberFormat.getCurrencyInstance(L10n.locale).apply {
        currency = Currency.getInstance(prices.currency.uppercase())
        minimumFractionDigits = digits
        maximumFractionDigits = digits
    }
    val first = prices.annualNow.multiply(BigDecimal("0.75")).setScale(digits, RoundingMode.HALF_UP)
    return format.format(first) to format.format(prices.annualNow)
}
