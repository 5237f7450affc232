/*
 * Builds the onboarding setup screens: a photo strip showing the user's photo (or a bundled
 * default) with their reason as a caption, and an "About you" form for name, sex, age and
 * birthday. Sex, age, birthday, reason and photo are read from and written back to the shared
 * OnboardingDraft. The name is kept apart in ProfileName and mirrored into local state.
 * AboutYouScreen hands off entirely to YourMoneyScreen when the draft says the money page should
 * show.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.DefaultReasonPhoto
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.photo.rememberDecodedPhoto
import com.ixdetix.domain.Sex
import com.ixdetix.format.i18n.t

/**
 * Hairline separator between rows inside a FieldCard: 1dp tall, indented 16dp from the start, in
 * the secondary text colour at 18% alpha.
 */
@Composable
private fun RowDivider() {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp)
            .height(1.dp)
            .background(Theme.textSecondary.copy(alpha = 0.18f)),
    )
}

/**
 * The user's photo, or the bundled default photo when there is none, with the reason as an italic caption.
 */
@Composable
fun ReasonPhotoStrip(draft: OnboardingDraft, height: Dp = 150.dp) {
    // Falling back to the bundled default bytes means a photo is always decoded, even before the
    // user picks one.
    val bytes = draft.photoBytes ?: DefaultReasonPhoto.bytes
    // Decoding may still yield null; then no image is drawn, and only the clipped box and any
    // caption appear.
    val bitmap = rememberDecodedPhoto(bytes)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height)
            .clip(RoundedCornerShape(24.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // A blank reason, such as "   ", skips both the scrim and the caption, so the photo is
        // shown unshaded.
        if (draft.reason.isNotBlank()) {
            // Gradient scrim so the caption stays legible on any photo.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f))),
                    ),
            )
            // The caption is trimmed, capped at two lines, and anchored bottom-start, where the
            // gradient is darkest.
            Text(
                draft.reason.trim(),
                color = Color.White,
                fontSize = 15.sp,
                fontStyle = FontStyle.Italic,
                maxLines = 2,
                modifier = Modifier.align(Alignment.BottomStart).padding(14.dp),
            )
        }
    }
}

// ── About you ──────────────────────────────────────────────────────

@Composable
fun AboutYouScreen(draft: OnboardingDraft, onContinue: () -> Unit) {
    // When the money page applies, YourMoneyScreen is shown in place of this form with the same
    // continue callback, and nothing below is composed.
    if (draft.showsMoneyPage) { YourMoneyScreen(draft, onContinue); return }

    // The name is seeded once from ProfileName and survives recomposition. Each edit updates this
    // state, so the field redraws, and also writes ProfileName straight away.
    val name = remember { mutableStateOf(ProfileName.get()) }
    // Each Sex value is paired with its translated label for the segmented control.
    val sexes = listOf(Sex.FEMALE to t("Female"), Sex.MALE to t("Male"), Sex.UNSTATED to t("Prefer not to say"))

    // Continue is always enabled, so none of these fields is required.
    OnboardingScaffold(
        continueEnabled = true,
        hero = {
            ReasonPhotoStrip(draft)
        },
    ) {
        // Where name, sex, age and birthday all live.
        FieldCard {
            FieldRow(label = t("Name")) {
                BasicTextField(
                    value = name.value,
                    onValueChange = {
                        name.value = it
                        ProfileName.set(it)
                    },
                    singleLine = true,
                    textStyle = TextStyle(color = Theme.textPrimary, fontSize = 17.sp),
                    modifier = Modifier.fillMaxWidth(),
                    decorationBox = { inner ->
                        if (name.value.isEmpty()) {
                            // The placeholder shows only while the name is empty, and it is drawn
                            // beneath the field's own content.
                            Text(t("Your name, or a nickname"), color = Theme.textSecondary, fontSize = 17.sp)
                        }
                        inner()
                    },
                )
            }
            RowDivider()
            FieldRow(label = t("Sex")) {
                // The control shows draft.sex, and tapping an option writes it back to the draft.
                Segmented(options = sexes, selection = draft.sex, onSelect = { draft.sex = it })
            }
            RowDivider()
            FieldRow(label = t("Age")) {
                // Tabular figures keep every digit the same width, so the number doesn't shift as
                // the stepper changes it.
                Text(draft.age.toString(),
                    style = TextStyle(fontSize = 17.sp, fontFeatureSettings = "tnum"), color = Theme.textPrimary,
                    modifier = Modifier.fillMaxWidth())
            }
            // The buttons change ageTurningThisYear by one, while the row above shows draft.age.
            // No bounds are applied here.
            StepperFooter(minus = { draft.ageTurningThisYear = draft.ageTurningThisYear - 1 }, plus = { draft.ageTurningThisYear = draft.ageTurningThisYear + 1 })
            RowDivider()
            FieldRow(label = t("Birthday")) {
                // "MMMM d" prints the full month name and day without a year, e.g. "March 5".
                Text(draft.birthday.format(java.time.format.DateTimeFormatter.ofPattern("MMMM d")),
                    fontSize = 17.sp, color = Theme.textPrimary, modifier = Modifier.fillMaxWidth())
            }
            // Steps one day at a time, and minusDays/plusDays roll across months, so April 1 minus
            // one day becomes March 31.
            StepperFooter(minus = { draft.birthday = draft.birthday.minusDays(1) }, plus = { draft.birthday = draft.birthday.plusDays(1) })
        }
    }
}
