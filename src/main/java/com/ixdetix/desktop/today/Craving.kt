/*
 * Shows a full-screen craving screen with a countdown from CRAVING_SECONDS, a pulsing breathing
 * circle, an optional photo backdrop and an optional reason line. CravingDialog and TourCraving
 * each own an askingTrigger flag and pass it, with its setter, into CravingContent. CravingContent
 * draws either the timer view or CravingTriggerGrid, depending on that flag. Pressing "The craving
 * passed" only flips the flag. Picking a trigger in the grid is what ends the flow, through
 * onDone(true, trigger).
 */
package com.ixdetix.desktop.today

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.LocalTapArea
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.report.ToughDayHelpDialog
import com.ixdetix.domain.CravingTrigger
import com.ixdetix.domain.Habit
import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t
import kotlinx.coroutines.delay
import kotlin.math.ceil
import org.jetbrains.skia.Image as SkiaImage

// === Craving ===
// A 3-minute timer with a breathing circle, the shown photo and reason, and a
// way out once the craving has passed.

private const val CRAVING_SECONDS = 180L
/**
 * Time for one direction of the ring animation, so a full grow-and-shrink breath takes twice this,
 * 10 seconds.
 */
private const val HALF_BREATH_MS = 5000

@Composable
fun CravingDialog(
    photoBytes: ByteArray?,
    reason: String?,
    onDone: (beaten: Boolean, trigger: CravingTrigger?) -> Unit,
    habit: Habit? = Habit.CIGARETTES,
) {
    // The flag lives here rather than inside CravingContent so the dismiss handler below can read
    // it.
    var askingTrigger by remember { mutableStateOf(false) }
    // Dismissing reports beaten as the current flag with no trigger: closing from the trigger
    // picker counts as beaten, while closing during the timer does not.
    Dialog(
        onDismissRequest = { onDone(askingTrigger, null) },
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        CravingContent(photoBytes, reason, askingTrigger, { askingTrigger = it }, onDone, habit = habit)
    }
}

/**
 * The craving screen's content, shared by [CravingDialog] and Tour mode.
 */
@Composable
fun CravingContent(
    photoBytes: ByteArray?,
    reason: String?,
    isAskingTrigger: Boolean,
    setAskingTrigger: (Boolean) -> Unit,
    onDone: (beaten: Boolean, trigger: CravingTrigger?) -> Unit,
    frozen: Boolean = false,
    clockOverride: String? = null,
    habit: Habit? = Habit.CIGARETTES,
    embedded: Boolean = false,
) = CompositionLocalProvider(LocalTapArea provides "craving") {
        // Tough-day help is reachable from the craving screen too.
        var showingHelp by remember { mutableStateOf(false) }
        // The help dialog is composed on top while showingHelp is true, and its close callback
        // clears the flag.
        if (showingHelp) ToughDayHelpDialog(onDismiss = { showingHelp = false }, habit = habit)
        // Keyed on photoBytes, so decoding reruns only when the bytes change. Bytes that fail to
        // decode give null through runCatching, and the photo layers are then skipped.
        val image = remember(photoBytes) {
            photoBytes?.let { runCatching { SkiaImage.makeFromEncoded(it).toComposeImageBitmap() }.getOrNull() }
        }

        // Survives recomposition; it starts at 180 and only goes down.
        var remaining by remember { mutableLongStateOf(CRAVING_SECONDS) }
        // Runs once for as long as this content stays composed. It also runs when frozen, although
        // the displayed value then ignores it.
        LaunchedEffect(Unit) {
            val start = System.currentTimeMillis()
            // Each tick recomputes remaining from wall-clock time since start instead of
            // decrementing, so late delay wakeups don't add up. For example, 1.25 s elapsed gives
            // ceil(178.75) = 179, and anything past 180 s is clamped to 0, which ends the loop.
            while (remaining > 0L) {
                delay(250)
                val elapsed = (System.currentTimeMillis() - start) / 1000.0
                remaining = ceil((CRAVING_SECONDS - elapsed).coerceAtLeast(0.0)).toLong()
            }
        }

        // Breathing circle: each half of a breath takes 5 s.
        val breath = rememberInfiniteTransition(label = "breath")
        // Swings between 0.6 and 1.0 and back indefinitely, with easing at each end.
        val ringScale by breath.animateFloat(
            initialValue = 0.6f,
            targetValue = 1.0f,
            animationSpec = infiniteRepeatable(tween(HALF_BREATH_MS, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            label = "ring",
        )

        // An explicit clockOverride wins; otherwise frozen shows the fixed 134-second value and
        // live mode shows remaining.
        val clock = clockOverride ?: L10n.minuteSecondClock(if (frozen) 134L else remaining)

        Box(
            Modifier.fillMaxSize().background(Color(0xFF1C2121)),
            contentAlignment = Alignment.TopStart,
        ) {
            if (image != null) {
                Image(
                    image, contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop,
                )
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)))
            }
            if (isAskingTrigger) {
                // Every choice in the grid reports the craving as beaten together with the chosen
                // trigger.
                CravingTriggerGrid(Modifier.widthIn(max = 560.dp).fillMaxSize().padding(24.dp).align(Alignment.Center)) { trigger -> onDone(true, trigger) }
            } else {
            BoxWithConstraints(Modifier.widthIn(max = 560.dp).fillMaxSize().align(Alignment.Center)) {
                // Windows under 720dp tall get smaller padding, tighter spacing and a 110dp circle
                // instead of 200dp.
                val compactHeight = maxHeight < 720.dp
                // Embedded (Tour) mode adds 56dp of extra top padding on top of the normal
                // padding.
                Column(
                    Modifier.fillMaxSize().padding(if (compactHeight) 16.dp else 24.dp).padding(top = if (embedded) 56.dp else 0.dp),
                    verticalArrangement = Arrangement.spacedBy(if (compactHeight) 12.dp else 28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.weight(1f))

                    // The breathing circle.
                    Box(
                        Modifier.size(if (compactHeight) 110.dp else 200.dp).scale(if (frozen) 1.0f else ringScale)
                            .background(Color.White.copy(alpha = 0.12f), CircleShape)
                            .border(3.dp, Color.White.copy(alpha = 0.9f), CircleShape),
                    )
                    // The visible clock is plain text; only the spoken description adds the
                    // localized "Time left" prefix.
                    Text(
                        clock, color = Color.White, fontSize = 44.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.semantics {
                            // RTL locales bidi-isolate the clock so a screen
                            // reader does not reorder its parts.
                            val spoken = if (L10n.isRightToLeft()) "\u2066$clock\u2069" else clock
                            contentDescription = t("Time left") + " " + spoken
                        },
                    )
                    Text(
                        t("This usually passes in a few minutes."),
                        color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                    )
                    // Both null and empty reasons are skipped, so no blank italic line appears.
                    if (!reason.isNullOrEmpty()) {
                        Text(
                            reason,
                            color = Color.White.copy(alpha = 0.9f), fontSize = 17.sp,
                            fontFamily = FontFamily.Serif, fontStyle = FontStyle.Italic,
                            textAlign = TextAlign.Center,
                        )
                    }

                    Spacer(Modifier.weight(1f))

                    // Leads to the trigger grid rather than finishing, so onDone fires only after
                    // a trigger is picked or the dialog is dismissed.
                    PrimaryButton(t("The craving passed"), tag = "craving_passed") { setAskingTrigger(true) }
                    // The tap is logged through Stats before the help dialog opens.
                    TextButton(
                        onClick = { Stats.tap("craving", "tough_day_help"); showingHelp = true },
                        colors = ButtonDefaults.textButtonColors(
                            containerColor = Color.Black.copy(alpha = 0.55f),
                        ),
                    ) { Text(t("Is this normal? What helps")) }
                }
            }
            }
        }
    }

/**
 * Tour mode uses CravingContent without a Dialog, so there is no dismiss path and the trigger pick
 * is the only way out.
 */
@Composable
fun TourCraving(appModel: AppModel, onClose: () -> Unit) {
    // The craving in Tour is not a dead end: passing it records the craving
    // and returns home.
    var askingTrigger by remember { mutableStateOf(false) }
    // onClose runs first, then recordCraving is called only when beat is true; CravingContent only
    // ever passes true from the grid.
    CravingContent(
        photoBytes = appModel.shownPhotoBytes,
        reason = appModel.reasonCaption,
        isAskingTrigger = askingTrigger,
        setAskingTrigger = { askingTrigger = it },
        onDone = { beat, trigger -> onClose(); if (beat) appModel.recordCraving(trigger) },
        habit = appModel.leadingHabit,
        embedded = true,
    )
}
