/*
 * Renders one adjustable count row: a title, a minus button, the formatted count and a plus
 * button, with each press stepping the count by one within 0 to 99. The row holds no state of its
 * own. Each press hands the new value to onChange, and the caller must pass it back as count
 * before the display changes. The NicotineReplacement properties supply the title and the two
 * button descriptions for each replacement type.
 */
package com.ixdetix.desktop.today

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.Theme
import com.ixdetix.domain.NicotineReplacement
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t

import kotlin.math.max
import kotlin.math.min

@Composable
internal fun SmallCountRow(
    title: String,
    fewerLabel: String,
    moreLabel: String,
    count: Double,
    onChange: (Double) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = Theme.textPrimary, fontSize = 16.sp)
        // The weighted spacer takes all leftover width, so the buttons and count sit against the
        // row's right edge.
        Spacer(Modifier.weight(1f))
        // Disabled at zero; max also catches fractional counts, so 0.5 becomes 0.0 rather than
        // -0.5.
        IconButton(onClick = { onChange(max(0.0, count - 1)) }, enabled = count > 0) {
            Icon(Icons.Outlined.RemoveCircleOutline, contentDescription = fewerLabel, tint = Theme.accent)
        }
        // The 32dp minimum width keeps short values like "0" from narrowing the gap between the
        // buttons.
        Text(
            Format.count(count),
            modifier = Modifier.widthIn(min = 32.dp),
            color = Theme.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        // There is no enabled flag here, so at 99 a press still calls onChange(99.0); 98.5 becomes
        // 99.0.
        IconButton(onClick = { onChange(min(99.0, count + 1)) }) {
            Icon(Icons.Outlined.AddCircleOutline, contentDescription = moreLabel, tint = Theme.accent)
        }
    }
}

/**
 * An expression when has no else branch here, so every constant needs a branch in this and the two
 * properties below.
 */
internal val NicotineReplacement.label: String
    get() = when (this) {
        NicotineReplacement.PATCH -> t("Patch")
        NicotineReplacement.GUM -> t("Gum")
        NicotineReplacement.LOZENGE -> t("Lozenge")
    }

internal val NicotineReplacement.fewerLabel: String
    get() = when (this) {
        NicotineReplacement.PATCH -> t("Fewer patches")
        NicotineReplacement.GUM -> t("Less gum")
        NicotineReplacement.LOZENGE -> t("Fewer lozenges")
    }

internal val NicotineReplacement.moreLabel: String
    get() = when (this) {
        NicotineReplacement.PATCH -> t("More patches")
        NicotineReplacement.GUM -> t("More gum")
        NicotineReplacement.LOZENGE -> t("More lozenges")
    }
