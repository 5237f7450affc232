/*
 * Builds the premium upgrade pitch as one centered column: a heading row, then one block for each
 * entry of FEATURE_GROUPS in iteration order. Each entry is destructured into a group title and
 * its features, and every feature gets an icon and a line of text. The only state involved is the
 * three parameters. hasLifeForecast only filters the feature lists and never changes the heading
 * row.
 */
package com.ixdetix.desktop.premium

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.PremiumFeature
import com.ixdetix.format.i18n.t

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
                                upgradeLine(f),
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
