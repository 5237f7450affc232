/*
 * Lays out the onboarding "Stay on Plan" screen as a preview of the app's daily check-in, using a
 * reason card over an optional photo and a mock reminder notification. The caller supplies the
 * draft, the images, the reminder text, two state holders and the composable slots for buttons and
 * hints. The wide form uses two equal columns, and the narrow form uses one column. Reading
 * phase.value during composition makes the card recompose into its "checked in" figures once phase
 * reaches 2. appear only drives a graphics layer that slides the notification in.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t

/**
 * Fills the small dot shown beside "Checked in today", which appears only when phase is 2 or more.
 */
private val GuideGreen = Color(0xFF34BE70)
/**
 * Text colour of the white delta pill that appears above the totals when phase is 2 or more.
 */
private val ZeroGreen = Color(0xFF2E7D5B)

// Content of the Stay on Plan screen: the wide form puts the reason card and the
// reminder preview side by side, the narrow form stacks the preview above the card.
@Composable
private fun ColumnScope.StayOnPlanContent(
    wide: Boolean,
    draft: OnboardingDraft,
    enableButton: @Composable () -> Unit,
    loginSlot: @Composable () -> Unit,
    hintSlot: @Composable () -> Unit,
    photo: ImageBitmap?,
    phase: MutableState<Int>,
    widgetsAndLater: @Composable () -> Unit,
    appear: State<Float>,
    appIcon: ImageBitmap?,
    reminderLine: String,
) {
    // The heading block comes first in both forms, so the wide and narrow branches below only
    // change what follows it.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Stay on Plan".t(), color = Theme.textPrimary, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, fontFamily = Theme.displaySerif)
        Text("One tap a day, and your plan stays on track. Each day you log adds to the time you win back.".t(),
            color = Theme.textSecondary, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
    // wide is decided by the caller, and this composable does no measuring of its own; both
    // branches draw the same card and notification, differing in arrangement, notification line
    // limit and which slots they call.
    if (wide) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {

            // Trimming keeps leading and trailing spaces in the draft from counting toward the
            // length tiers below.
            val reason = draft.reason.trim()
            // weight(1f) here and on the right-hand column split the row evenly after the 48dp
            // gap, and the card is fixed at 440dp tall.
            Box(modifier = Modifier.weight(1f).height(440.dp)
                .clip(RoundedCornerShape(24.dp)).background(Theme.accent)
            ) {
                // With no photo, the accent background set on the Box shows through instead.
                if (photo != null) {
                    Image(photo, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }

                // Drawn after the image so it sits on top: dark at the top and bottom where the
                // white text goes, clear in the middle so the photo stays visible.
                Box(modifier = Modifier.fillMaxSize()
                    .background(Brush.verticalGradient(
                        listOf(Color.Black.copy(alpha = 0.55f), Color.Transparent, Color.Black.copy(alpha = 0.72f))
                    ))
                )

                // Longer reasons get smaller type: "Family" (6 chars) gets 38sp, a 20-character
                // reason gets 28sp, and anything over 30 characters gets 22sp, still capped at
                // three lines.
                val reasonFontSize = when {
                    reason.length <= 14 -> 38.sp
                    reason.length <= 30 -> 28.sp
                    else -> 22.sp
                }
                // Top-aligned inside the Box, so it overlaps the upper dark band of the gradient
                // rather than the totals at the bottom.
                Text(reason,
                    modifier = Modifier.align(Alignment.TopCenter)
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    color = Color.White, fontSize = reasonFontSize, fontStyle = FontStyle.Italic, fontWeight = FontWeight.SemiBold,
                    fontFamily = Theme.displaySerif, textAlign = TextAlign.Center,
                    maxLines = 3,
                )

                // Bottom-aligned column holding the optional delta pill and the totals row, so the
                // pill sits just above the totals.
                Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
                    // The pill states the change between the two phases: 22 hours 12 min becomes
                    // 22 hours 35 min (+23 min), and $22.15 becomes $23.50 (+$1.35). These
                    // literals do not go through t(), unlike the labels around them.
                    if (phase.value >= 2) Text("+23 min  +$1.35",
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                            .clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.94f))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = ZeroGreen, fontSize = 14.sp, fontWeight = FontWeight.Bold)

                    // Bottom alignment keeps the smaller right-hand total level with the base of
                    // the taller left-hand stack, which grows when the check-in row appears.
                    Row(modifier = Modifier.fillMaxWidth().padding(14.dp),
                        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("YOU'VE WON BACK".t(), color = Color.White.copy(alpha = 0.9f),
                                fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.6.sp)
                            Text("4 days".t(), color = Color.White, fontSize = 40.sp, fontFamily = Theme.displaySerif)
                            // Only phase decides between these two fixed figures; nothing here
                            // derives them from the draft.
                            Text(if (phase.value >= 2) "22 hours 35 min".t() else "22 hours 12 min".t(), color = Color.White.copy(alpha = 0.95f),
                                fontSize = 18.sp, fontFamily = Theme.displaySerif)
                            if (phase.value >= 2) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Box(modifier = Modifier.size(14.dp).clip(CircleShape).background(GuideGreen))
                                    Spacer(Modifier.width(6.dp))
                                    Text("Checked in today".t(), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                                }
                            }
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            Text("YOU'VE SAVED".t(), color = Color.White.copy(alpha = 0.9f),
                                fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.6.sp)
                            // Paired with the hours text above, and both change at the same phase
                            // threshold so the pill's deltas stay consistent.
                            Text(if (phase.value >= 2) "$23.50" else "$22.15", color = Color.White, fontSize = 40.sp,
                                fontFamily = Theme.displaySerif)
                        }
                    }
                }
            }

            // Centres the notification preview and the caller's slots vertically against the 440dp
            // card, with 18dp between them.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally) {
                // Reserves at least 78dp for the notification. graphicsLayer moves and fades it
                // without changing layout, so the slots below never shift during the animation.
                Box(Modifier.fillMaxWidth().heightIn(min = 78.dp)) {
                    // At appear 0 the row is invisible and drawn 28 pixels higher; at 0.5 it is
                    // half opaque and 14 pixels up; at 1 it is fully shown in place. State read in
                    // this lambda only redraws the layer.
                    Row(modifier = Modifier.fillMaxWidth()
                            .graphicsLayer { alpha = appear.value; translationY = (1f - appear.value) * -28f }
                            .shadow(8.dp, RoundedCornerShape(20.dp)).clip(RoundedCornerShape(20.dp))
                            .background(Color.White).padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Both images are optional, and the weighted text column takes whatever
                        // width they leave.
                        if (appIcon != null) Image(appIcon, contentDescription = null, modifier = Modifier.size(38.dp).clip(RoundedCornerShape(9.dp)))
                        Column(modifier = Modifier.weight(1f)) {
                            // Only "now" goes through t(); the app name is shown as written.
                            Text("The Long View  ${"now".t()}", color = Color(0xFF2D2921), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                            // In the wide form the reminder may wrap to three lines, one more than
                            // the narrow form allows.
                            Text(reminderLine, color = Color(0xFF2D2921), fontSize = 13.sp, maxLines = 3)
                        }
                        // Reuses the card photo as the notification thumbnail, cropped to a 38dp
                        // square.
                        if (photo != null) Image(photo, null, modifier = Modifier.size(38.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
                    }
                }
                // Slot order here is enable, login, widgets, hint. The caller decides what each
                // one shows, including nothing.
                enableButton()
                loginSlot()
                widgetsAndLater()
                hintSlot()
            }
        }
    } else {

        // The narrow form puts the same notification preview first, above the card, with the same
        // slide and fade driven by appear.
        Box(Modifier.fillMaxWidth().heightIn(min = 78.dp)) {
            Row(modifier = Modifier.fillMaxWidth()
                    .graphicsLayer { alpha = appear.value; translationY = (1f - appear.value) * -28f }
                    .shadow(8.dp, RoundedCornerShape(20.dp)).clip(RoundedCornerShape(20.dp))
                    .background(Color.White).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (appIcon != null) Image(appIcon, contentDescription = null, modifier = Modifier.size(38.dp).clip(RoundedCornerShape(9.dp)))
                Column(modifier = Modifier.weight(1f)) {
                    Text("The Long View  ${"now".t()}", color = Color(0xFF2D2921), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    // Capped at two lines in the narrow form, against three in the wide one.
                    Text(reminderLine, color = Color(0xFF2D2921), fontSize = 13.sp, maxLines = 2)
                }
                if (photo != null) Image(photo, null, modifier = Modifier.size(38.dp).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
            }
        }
        // Same trimming and font tiers as in the wide card, so the same reason gets the same type
        // size in both forms.
        val reason = draft.reason.trim()
        // Full width and asks for 300dp of height instead of sharing a row by weight.
        Box(modifier = Modifier.fillMaxWidth().heightIn(min = 220.dp).height(300.dp)
            .clip(RoundedCornerShape(24.dp)).background(Theme.accent)
        ) {
            if (photo != null) {
                Image(photo, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            Box(modifier = Modifier.fillMaxSize()
                .background(Brush.verticalGradient(
                    listOf(Color.Black.copy(alpha = 0.55f), Color.Transparent, Color.Black.copy(alpha = 0.72f))
                ))
            )
            // Same thresholds as the wide card: 14 characters or fewer, 30 or fewer, or longer.
            val reasonFontSize = when {
                reason.length <= 14 -> 38.sp
                reason.length <= 30 -> 28.sp
                else -> 22.sp
            }
            Text(reason,
                modifier = Modifier.align(Alignment.TopCenter)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                color = Color.White, fontSize = reasonFontSize, fontStyle = FontStyle.Italic, fontWeight = FontWeight.SemiBold,
                fontFamily = Theme.displaySerif, textAlign = TextAlign.Center,
                maxLines = 3,
            )
            // Same bottom overlay as the wide card, switching on the same phase threshold.
            Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
                if (phase.value >= 2) Text("+23 min  +$1.35",
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                        .clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.94f))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = ZeroGreen, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Row(modifier = Modifier.fillMaxWidth().padding(14.dp),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("YOU'VE WON BACK".t(), color = Color.White.copy(alpha = 0.9f),
                            fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.6.sp)
                        Text("4 days".t(), color = Color.White, fontSize = 40.sp, fontFamily = Theme.displaySerif)
                        Text(if (phase.value >= 2) "22 hours 35 min".t() else "22 hours 12 min".t(), color = Color.White.copy(alpha = 0.95f),
                            fontSize = 18.sp, fontFamily = Theme.displaySerif)
                        if (phase.value >= 2) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box(modifier = Modifier.size(14.dp).clip(CircleShape).background(GuideGreen))
                                Spacer(Modifier.width(6.dp))
                                Text("Checked in today".t(), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        Text("YOU'VE SAVED".t(), color = Color.White.copy(alpha = 0.9f),
                            fontSize = 10.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.6.sp)
                        Text(if (phase.value >= 2) "$23.50" else "$22.15", color = Color.White, fontSize = 40.sp,
                            fontFamily = Theme.displaySerif)
                    }
                }
            }
        }
        // The narrow form calls only these three slots; widgetsAndLater is never invoked in this
        // branch.
        enableButton()
        loginSlot()
        hintSlot()
    }
}
