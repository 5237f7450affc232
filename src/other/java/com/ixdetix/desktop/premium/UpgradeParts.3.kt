/*
 * Builds the pieces of the upgrade offer screen. PinnedOfferLayout stacks a pinned part above the
 * main content. It either scrolls the two together or gives each its own half of the height.
 * OfferHeader renders a headline sized to its length, then a hero area and an optional subtext.
 * The hero area is a feature picture card or a reason/time hero. A fixed list pairs translated
 * headings with the premium features shown under each.
 */
package com.ixdetix.desktop.premium

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.accentedName
import com.ixdetix.desktop.onboarding.ReasonTimeHero
import com.ixdetix.domain.PremiumFeature
import com.ixdetix.format.i18n.t

/**
 * Passing null for scroll puts both parts in one scroll view. Any non-null state, including the
 * default fresh one, splits the screen. The pinned column scrolls with that state, and the content
 * sits in a plain Box that does not scroll by itself.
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
                // This column and the content Box below each take weight 1f. They split the height
                // left over equally, so on an 800dp-tall screen each gets about 400dp.
                Column(
                    Modifier.fillMaxWidth().weight(1f).widthIn(max = 640.dp).verticalScroll(scroll)
                        .padding(PaddingValues(
                            top = if (wide) Theme.Space.L else Theme.Space.XL,
                            bottom = Theme.Space.S,
                        )),
                ) { pinned() }
                // Content that is taller than its half must supply its own scrolling, because this
                // Box adds none.
                Box(Modifier.fillMaxWidth().weight(1f)) { content() }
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
