/*
 * Renders two onboarding previews from the same OnboardingDraft: a large hero card that shows the
 * win-back amount over the reason photo, and a mock daily-reminder notification. Both composables
 * use the draft's photo bytes when present and the bundled default otherwise, decode them with
 * rememberDecodedPhoto, and drop the image if decoding yields null. The hero formats goalYears for
 * display. The reminder personalises its body text with the profile name and shows the draft's
 * push error when one is set.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.DefaultReasonPhoto
import com.ixdetix.desktop.photo.rememberDecodedPhoto
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t

/** The daily-reminder preview: what the reminder notification will look like. */
@Composable
fun ReminderPreview(draft: OnboardingDraft) {
    // An empty name selects the greeting-free body. Otherwise the name fills the %1$s slot, so a
    // stored name N gives "N, how did today go? One tap keeps you on your plan."
    val name = ProfileName.get()
    // This uses the same fallback as the hero, so the notification thumbnail matches the photo
    // shown there.
    val photoBytes = draft.photoBytes ?: DefaultReasonPhoto.bytes
    val photo = rememberDecodedPhoto(photoBytes)
    val body = if (name.isEmpty()) t("How did today go? One tap keeps you on your plan.")
        else t("%1\$s, how did today go? One tap keeps you on your plan.", name)
    Card(Modifier.fillMaxWidth()) {
        Text(t("PREVIEW"), color = Moss, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 2.sp)
        Text(
            t("Your daily nudge. One tap keeps you on your plan."),
            color = InkSecondary,
            fontSize = 13.sp,
        )
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp)
                .clip(RoundedCornerShape(16.dp)).background(Paper)
                .padding(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The thumbnail and its 12dp gap appear together only when decoding succeeds, so a
            // missing photo leaves no stray space before the text.
            if (photo != null) {
                Image(photo, null, modifier = Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
                Spacer(Modifier.width(12.dp))
            }
            // weight(1f) gives the text column all the width left after the thumbnail, so long
            // body text wraps inside the row.
            Column(Modifier.weight(1f)) {
                Text(
                    t("Did you hold the line today?"),
                    color = Ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 18.sp,
                )
                Text(body, color = InkSecondary, fontSize = 13.sp, lineHeight = 18.sp, modifier = Modifier.padding(top = 4.dp))
            }
        }
        Text(
            t("Tap Continue to send a reminder to this computer's notifications. Daily nudges also arrive on your phone."),
            color = InkSecondary,
            fontSize = 12.sp,
        )
        // This appears only when the draft carries a push error message, shown in the theme's
        // error colour below the instructions.
        draft.pushError?.let {
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
    }
}
