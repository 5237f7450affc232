/*
 * Shows the Premium offer as the first onboarding page, built from the onboarding draft and web
 * prices that load in the background. Setup choices in the draft become the feature grid and
 * headline. FirstOfferFlow keeps the current page and the chosen plan in Compose state. The pinned
 * button moves LAST_PAGE to BREAKDOWN and buys on the other pages, and Maybe Later moves to
 * TRIAL_CARD, which starts the trial. Until prices load, the plan picker stays hidden and buying
 * stays disabled past the first page.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.premium.FeatureBucketsView
import com.ixdetix.desktop.premium.FeatureGridBox
import com.ixdetix.desktop.premium.LetterCard
import com.ixdetix.desktop.premium.MaybeLaterButton
import com.ixdetix.desktop.premium.OfferCopy
import com.ixdetix.desktop.premium.OfferHeader
import com.ixdetix.desktop.premium.OfferPlanPicker
import com.ixdetix.desktop.premium.PinnedOfferLayout
import com.ixdetix.desktop.premium.buyTitle
import com.ixdetix.desktop.premium.rememberOfferPhoto
import com.ixdetix.desktop.premium.termsFor
import com.ixdetix.desktop.premium.webFirstYearPrices
import com.ixdetix.desktop.premium.webOptions
import com.ixdetix.domain.ForecastCalculator
import com.ixdetix.domain.Habit
import com.ixdetix.domain.OfferButtonId
import com.ixdetix.domain.OfferScreenId
import com.ixdetix.domain.PremiumFeature
import com.ixdetix.domain.PremiumUsage
import com.ixdetix.domain.SetupPlanChoice
import com.ixdetix.domain.lifetimeGoalYears
import com.ixdetix.format.Format
import com.ixdetix.format.LifeTableChoiceDisplay
import com.ixdetix.format.i18n.t
import com.ixdetix.license.PlanKind
import com.ixdetix.license.WebPrices
import com.ixdetix.license.WebStore

/** Live web prices; null until they have loaded. */
@Composable
fun rememberWebPrices(): WebPrices? {
    var prices by remember { mutableStateOf<WebPrices?>(null) }
    // Keyed on Unit, so the fetch runs once while this call stays in composition; writing the
    // state recomposes callers with the loaded prices.
    LaunchedEffect(Unit) { prices = WebStore().prices() }
    return prices
}

/** The Money-saved button shows once setup captured a price; App Lock and Quit
 *  plan show whenever set up. */
fun OnboardingDraft.gridFeatures(hasLifeForecast: Boolean = true): List<PremiumFeature> {
    // Each setup choice in the draft is recorded as use of its feature, so the grid built from
    // that usage follows what the user configured; a QUIT_TODAY plan counts as no quit plan.
    var usage = PremiumUsage()
    if (wantsAppLock) usage = usage.record(PremiumFeature.APP_LOCK)
    if (plan != SetupPlanChoice.QUIT_TODAY) usage = usage.record(PremiumFeature.QUIT_PLAN)
    if (pricePerPack != null) usage = usage.record(PremiumFeature.MONEY_SAVED)
    return usage.gridFeatures(hasLifeForecast = hasLifeForecast)
}

/** The features the user just set up, for the offer headline. */
fun OnboardingDraft.setUpFeatures(): List<PremiumFeature> = buildList {
    // Same three tests as gridFeatures, but the headline gets money, quit plan, lock in that
    // order; a set price, QUIT_TODAY and App Lock give [MONEY_SAVED, APP_LOCK].
    if (pricePerPack != null) add(PremiumFeature.MONEY_SAVED)
    if (plan != SetupPlanChoice.QUIT_TODAY) add(PremiumFeature.QUIT_PLAN)
    if (wantsAppLock) add(PremiumFeature.APP_LOCK)
}

/**
 * The Premium offer as the first onboarding page: a pinned bottom buy button,
 * personalized header, the feature grid, feature buckets, and the plan picker
 * on the breakdown page.
 */
@Composable
fun FirstOfferFlow(
    draft: OnboardingDraft,
    hasLifeForecast: Boolean = true,
    habit: Habit? = Habit.CIGARETTES,
    prices: WebPrices?,
    onTrialStarted: () -> Unit,
    onBuy: ((PlanKind) -> Unit)? = null,
    onGotIt: () -> Unit,
) {
    // The flow opens on LAST_PAGE and only moves forward: to BREAKDOWN by the pinned button, or to
    // TRIAL_CARD by Maybe Later; nothing leads back.
    var page by remember { mutableStateOf(OfferPage.LAST_PAGE) }
    // Read only on BREAKDOWN; every other page treats the offer as ANNUAL_NOW.
    var selectedKind by remember { mutableStateOf(PlanKind.ANNUAL_NOW) }
    val photo = rememberOfferPhoto(draft.photoBytes)
    val optOut = draft.reason.trim()
    // Cached on age, sex, years smoking and cigarettes per day, so edits to other draft fields
    // don't recompute the goal; choiceFor(null) supplies the life table used.
    val goal = remember(draft.age, draft.sex, draft.yearsSmoking, draft.cigarettesPerDay) {
        ForecastCalculator(LifeTableChoiceDisplay.choiceFor(null).table).lifetimeGoalYears(draft.makeProfile())
    }
    val goalText = Format.durationYears(goal)
    // Stays empty until prices arrive, which hides the picker and disables buying on BREAKDOWN and
    // TRIAL_CARD.
    val options = remember(prices) { prices?.let { webOptions(it, firstYear = true) } ?: emptyList() }

    val screenId = when (page) {
        OfferPage.LAST_PAGE -> OfferScreenId.OFFER_LAST_PAGE.id
        OfferPage.BREAKDOWN -> OfferScreenId.OFFER_BREAKDOWN.id
        OfferPage.TRIAL_CARD -> OfferScreenId.TRIAL_CARD.id
    }
    // Outside BREAKDOWN the fine print always describes the annual offer, whatever plan was picked
    // earlier.
    val offerKind = if (page == OfferPage.BREAKDOWN) selectedKind else PlanKind.ANNUAL_NOW
    val firstName = ProfileName.get().trim().ifEmpty { null }
    // With prices, the annual terms quote the first-year and renewal amounts; before they load, a
    // generic line stands in. Both end with the renewal notice, while other plans take their text
    // from termsFor.
    val detail = if (offerKind == PlanKind.ANNUAL_NOW) {
        (prices?.let {
            t(
                "First year %1\$s, then %2\$s a year.",
                webFirstYearPrices(it).first, webFirstYearPrices(it).second,
            )
        } ?: t("First year at this price.")) + " " + t("Renews until canceled.")
    } else termsFor(offerKind)

    val scroll = rememberScrollState()

    // Logs each tap twice, as an event tagged with the current screen id and as a tap, so the
    // screen reflects the page at tap time.
    fun track(button: String) {
        Stats.track("offer_button_tapped", mapOf("screen" to screenId, "button" to button))
        Stats.tap("offer", button)
    }

    // Page changes that start the trial must go through here. TRIAL_CARD is only entered from the
    // other two pages and never left, so onTrialStarted fires at most once per flow.
    fun go(next: OfferPage) {
        page = next
        // Showing the trial card starts the trial.
        if (next == OfferPage.TRIAL_CARD) {
            onTrialStarted()
            Stats.track("trial_card_shown")
        }
    }

    // Every page change scrolls back to the top.
    LaunchedEffect(page) { scroll.scrollTo(0) }

    // The pinned lambda holds the picker, buy button and fine print; the trailing one holds header,
    // grid and page body; the body scrolls with scroll above the pinned part.
    PinnedOfferLayout(
        pinned = {
            when (page) {
                OfferPage.LAST_PAGE -> Unit
                OfferPage.BREAKDOWN -> if (options.isNotEmpty()) {
                    // Option ids are compared with and parsed back as PlanKind names, so every
                    // option id must be a PlanKind name or valueOf throws.
                    OfferPlanPicker(
                        options = options, selectedId = selectedKind.name,
                        onSelect = { id ->
                            selectedKind = PlanKind.valueOf(id)
                            Stats.track("plan_option_tapped", mapOf("plan" to id))
                            Stats.tap("offer", "plan_${id.lowercase()}")
                        },
                    )
                }
                OfferPage.TRIAL_CARD -> Unit
            }
            val buyTitleText = if (page == OfferPage.BREAKDOWN && selectedKind != PlanKind.ANNUAL_NOW) {
                // Only a non-annual pick on BREAKDOWN gets its own title; every other case keeps
                // the annual discount title.
                buyTitle(selectedKind)
            } else t("Save 25% Now")
            PrimaryButton(
                buyTitleText,
                enabled = when (page) {
                    // Always enabled here, since this tap only moves to BREAKDOWN and needs no
                    // prices.
                    OfferPage.LAST_PAGE -> true
                    OfferPage.BREAKDOWN, OfferPage.TRIAL_CARD -> onBuy != null && options.isNotEmpty()
                },
            ) {
                when (page) {
                    OfferPage.LAST_PAGE -> { track(OfferButtonId.SAVE_PINNED.id); go(OfferPage.BREAKDOWN) }
                    OfferPage.BREAKDOWN -> {
                        // The annual plan is logged under the same button id as the first page's
                        // pinned tap; other plans log as subscribe.
                        track(if (selectedKind == PlanKind.ANNUAL_NOW) OfferButtonId.SAVE_PINNED.id else OfferButtonId.SUBSCRIBE.id)
                        onBuy?.invoke(selectedKind)
                    }
                    // Buys the annual plan regardless of what was selected on BREAKDOWN.
                    OfferPage.TRIAL_CARD -> { track(OfferButtonId.SAVE_PINNED.id); onBuy?.invoke(PlanKind.ANNUAL_NOW) }
                }
            }
            if (page != OfferPage.LAST_PAGE) FinePrint(detail, screenId)
        },
        scroll,
    ) {
        // Without a life forecast the title is built from the habit and the goal falls back to
        // seven days.
        val offerTitle = if (hasLifeForecast) OfferCopy.title(firstName, goalText)
            else OfferCopy.firstGoalTitle(firstName, habit ?: Habit.CIGARETTES)
        OfferHeader(
            title = offerTitle,
            accent = firstName, photo = photo,
            reason = optOut.ifEmpty {
                if (hasLifeForecast) t("You can win back %1\$s", goalText)
                else offerTitle
            },
            timeText = if (hasLifeForecast) goalText else t("7 days"),
            subtext = OfferCopy.keepLine(draft.setUpFeatures(), optOut),
            heroLabel = if (hasLifeForecast) null else t("YOUR FIRST GOAL"),
        )
        FeatureGridBox(features = draft.gridFeatures(hasLifeForecast))

        // LAST_PAGE and BREAKDOWN show the same body; they differ only in the picker and the
        // button's action.
        when (page) {
            OfferPage.LAST_PAGE -> {
                FeatureBucketsView(hasLifeForecast = hasLifeForecast)
                MaybeLaterButton {
                    track(OfferButtonId.MAYBE_LATER.id)
                    go(OfferPage.TRIAL_CARD)
                }
            }
            OfferPage.BREAKDOWN -> {
                FeatureBucketsView(hasLifeForecast = hasLifeForecast)
                MaybeLaterButton {
                    track(OfferButtonId.MAYBE_LATER.id)
                    go(OfferPage.TRIAL_CARD)
                }
            }
            OfferPage.TRIAL_CARD -> {
                LetterCard {
                    Text(t("You're all set"), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text(t("We'll send a reminder before your 3-day free trial ends."),
                        fontSize = 16.sp, color = Color(0xFF8E8E93))
                    Text(t("Never miss it — set a reminder."), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                // Leaving the trial card ends the flow through onGotIt and logs that alerts stayed
                // off.
                MaybeLaterButton {
                    track(OfferButtonId.MAYBE_LATER.id)
                    Stats.track("trial_card_exit", mapOf("alerts" to "off"))
                    onGotIt()
                }
                // The trial card still lists what Premium includes.
                FeatureBucketsView(hasLifeForecast = hasLifeForecast)
            }
        }
    }
}

/**
 * The pages of the offer flow, in order.
 */
private enum class OfferPage { LAST_PAGE, BREAKDOWN, TRIAL_CARD }
