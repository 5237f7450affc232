/*
 * Builds parts of an upgrade screen: a round photo, a centered card and centered text lines, along
 * with translated offer sentences for premium features. For an offer, offerLine turns each other
 * feature into an owned phrase with ownedPhrase and joins those phrases into one list with
 * joinNatural. It then places that list into the sentence chosen by the receiving feature, with
 * every string going through t. The composables are independent and callers nest them, for example
 * LetterLine calls inside a LetterCard.
 */
package com.ixdetix.desktop.premium

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.PremiumFeature
import com.ixdetix.format.i18n.t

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
private fun joinNatural(items: List<String>): String {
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
