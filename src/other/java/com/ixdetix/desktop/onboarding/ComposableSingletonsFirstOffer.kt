/*
 * Renders the personal letter shown with the first-offer card as a sequence of translated
 * LetterLine paragraphs, then a sign-off row. The order of the calls sets the reading order.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.premium.LeeBioPhoto
import com.ixdetix.desktop.premium.LetterLine
import com.ixdetix.format.i18n.t

import androidx.compose.runtime.Composable

/**
 * The creator's note under the first-offer card, signed with a photo.
 */
@Composable
private fun FirstOfferLetter() {
    // Each paragraph is its own t lookup, so its text can be translated independently.
    LetterLine(t("Hi- Sam here! I\u2019m the creator of The Long View."))
    LetterLine(t("This 25% discount is a one-time offer. Skip the offer and you will have complimentary access to everything in The Long View for the next 3 days. I hope you enjoy using The Long View as much as I enjoyed building the app."))
    LetterLine(t("If you enable notifications The Long View can remind you in 3 days, and you\u2019ll also receive an automatically applied 20% discount instead."))
    // Sign-off line with the photo beside it.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LetterLine(t("Cheers -Sam"))
        // The photo is fixed at 84dp, sits 12dp from the sign-off and is centred vertically
        // against it.
        LeeBioPhoto(84.dp)
    }
}
