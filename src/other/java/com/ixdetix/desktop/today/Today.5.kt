/*
 * Renders two parts of the Today screen in Compose: a dialog for editing a reason caption and the
 * daily check-in card, then small getter and setter helpers over state holders. Both composables
 * fold the caller's changed flags into a dirty bitmask, skip their body when no parameter reads as
 * changed, and register an updateScope callback so the runtime can rerun just that function with
 * the same inputs. CheckInCard also fills in its optional trailing parameters from mask and caches
 * a countdown string keyed on a minute tick. The helpers only read or assign the value of the
 * state object passed in.
 */
package com.ixdetix.desktop.today

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AlertDialog_Oix01E0
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.FunctionKeyMeta
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.rememberMinuteTick
import com.ixdetix.domain.Habit
import com.ixdetix.domain.NicotineReplacement
import com.ixdetix.domain.NotificationPlanningPolicy
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t
import java.time.Instant
import java.time.ZoneId
import kotlin.collections.emptyMap

/**
 * Shows an alert dialog whose text content edits a local copy of initial. The confirm content gets
 * onSave with that text state, the dismiss content gets onClear and onDismiss, and dismissing the
 * dialog itself calls onDismiss. composer must be non-null, since it is dereferenced with !!
 * before anything else.
 */
@Composable
@ComposableTarget(applier = "androidx.compose.ui.UiComposable")
@FunctionKeyMeta(key = -1335936070, startOffset = 32750, endOffset = 34320)
private fun ReasonCaptionDialog(
    initial: String,
    onSave: (String) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
    composer: Composer?,
    changed: Int
) {
    var composer = composer
    var dirty = changed
    // Opens the restartable group that endRestartGroup closes at the end; both branches of the if
    // below fall through to that close.
    composer = composer!!.startRestartGroup(-1335936070)
    sourceInformation(
        composer,
        "C(ReasonCaptionDialog)N(initial,onSave,onClear,onDismiss)619@32898L36,625@33283L10,642@34005L57,643@34088L223,627@33391L588,620@32939L1379:Today.kt#spicj"
    )
    // Each parameter owns a three-bit slot in dirty: initial bits 1-3, onSave 4-6, onClear 7-9,
    // onDismiss 10-12. When the caller's two low bits for a slot are zero, the composer compares
    // the value and stores 4 for changed or 2 for unchanged; the lambdas below are compared by
    // instance, not equality.
    dirty = dirty or (if ((changed and 6) == 0) (if (composer.changed(initial)) 4 else 2) else 0)
    dirty = dirty or
            (if ((changed and 0x30) == 0) (if (composer.changedInstance(onSave)) 32 else 16) else 0)
    dirty = dirty or
            (if ((changed and 0x180) == 0) (if (composer.changedInstance(onClear)) 256 else 128) else 0)
    dirty = dirty or
            (if ((changed and 0xc00) == 0) (if (composer.changedInstance(onDismiss)) 2048 else 1024) else 0)
    // If all four compare unchanged, dirty is 2+16+128+1024 = 1170, and with bit 0 clear, dirty
    // and 0x493 equals 1170, so the body may be skipped. A changed initial puts 4 in place of 2,
    // which breaks the equality and forces the body to run.
    if (composer.shouldExecute((dirty and 0x493) != 1170, dirty and 1)) {
        if (isTraceInProgress()) {
            traceEventStart(
                -1335936070,
                dirty,
                -1,
                "com.ixdetix.desktop.today.ReasonCaptionDialog (Today.kt:618)"
            )
        }
        // The text state is built from initial only on first composition; the remembered value has
        // no key, so a later different initial does not reset text the user has typed.
        sourceInformationMarkerStart(composer, 360663006, "CC(remember):Today.kt#9igjgp")
        val cacheComposer = composer
        val remembered = cacheComposer.rememberedValue()
        val value: Any?
        if (remembered === Composer.Empty) {
            val text = mutableStateOf(initial)
            cacheComposer.updateRememberedValue(text)
            value = text
        } else {
            value = remembered
        }
        // The same MutableState goes to both the confirm and text content lambdas, so both work on
        // one shared text value.
        val textDelegate = value as MutableState<String>
        sourceInformationMarkerEnd(composer)
        val background = Theme.getBackground(composer, 6)
        // Arguments follow Material 3 AlertDialog's order: dismiss request, confirm button,
        // modifier, dismiss button, icon, title, text, shape and background color. The changed
        // flags forward onDismiss's state by shifting its bits 10-11 right by 9 into bits 1-2, so
        // 2048 (changed) becomes 4.
        AlertDialog_Oix01E0(
            onDismiss,
            rememberComposableLambda(2084967426, true, { composer: Composer, changed: Int ->
                reasonCaptionDialogLambda3(onSave, textDelegate, composer, changed)
            }, composer, 54),
            null,
            rememberComposableLambda(-811046268, true, { composer: Composer, changed: Int ->
                reasonCaptionDialogLambda4(onClear, onDismiss, composer, changed)
            }, composer, 54),
            null,
            `ComposableSingletons$TodayKt`.`lambda$587907334$com_ixdetix_desktop`,
            rememberComposableLambda(-860099513, true, { composer: Composer, changed: Int ->
                reasonCaptionDialogLambda5(textDelegate, composer, changed)
            }, composer, 54),
            null,
            background,
            0L,
            0L,
            0L,
            0f,
            null,
            composer,
            0x1b0c30 or (0xe and (dirty shr 9)),
            0,
            16020
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        // No input changed, so the output this group produced last time is kept.
        composer.skipToGroupEnd()
    }
    // When a scope is returned, updateScope stores a callback given the same four inputs and the
    // original changed flags, so this function can be rerun on its own.
    val endRestartGroup = composer.endRestartGroup()
    if (endRestartGroup != null) {
        endRestartGroup.updateScope { composer, force ->
            reasonCaptionDialogLambda6(
                initial,
                onSave,
                onClear,
                onDismiss,
                changed,
                composer,
                force
            )
        }
    }
}

/**
 * Builds the daily check-in card: a title from the plan target, a subtitle chosen from logged
 * state and minutesAvoided(count), a countdown to the next reminder, and a card body that gets the
 * counts and their change callbacks. changed covers the first ten parameters, changed1 the last
 * two, and mask the optional ones from isPlanTarget on.
 */
@Composable
@ComposableTarget(applier = "androidx.compose.ui.UiComposable")
@FunctionKeyMeta(key = 150395676, startOffset = 34431, endOffset = 40520)
fun CheckInCard(
    count: Double,
    onCountChange: (Double) -> Unit,
    hasLoggedToday: Boolean,
    minutesAvoided: (Double) -> Double,
    onSave: () -> Unit,
    isPlanTarget: Boolean,
    planTarget: Double,
    countdownReminderTime: String?,
    extraCounts: Map<Habit, Double>?,
    onExtraChange: ((Habit, Double) -> Unit)?,
    replacementCounts: Map<NicotineReplacement, Double>?,
    onReplacementChange: ((NicotineReplacement, Double) -> Unit)?,
    composer: Composer?,
    changed: Int,
    changed1: Int,
    mask: Int
) {
    var isPlanTarget = isPlanTarget
    var planTarget = planTarget
    var countdownReminderTime = countdownReminderTime
    var extraCounts = extraCounts
    var onExtraChange = onExtraChange
    var replacementCounts = replacementCounts
    var onReplacementChange = onReplacementChange
    var composer = composer
    var dirty = changed
    var dirty1 = changed1
    composer = composer!!.startRestartGroup(150395676)
    sourceInformation(
        composer,
        "C(CheckInCard)N(count,onCountChange,hasLoggedToday,minutesAvoided,onSave,isPlanTarget,planTarget,countdownReminderTime,extraCounts,onExtraChange,replacementCounts,onReplacementChange)666@34986L11,669@35255L11,677@35663L20,678@35704L413,714@37852L2666,714@37847L2671:Today.kt#spicj"
    )
    dirty =
        dirty or (if ((changed and 6) == 0) (if (composer.changed(count)) 4 else 2) else 0)
    dirty =
        dirty or (if ((changed and 0x30) == 0) (if (composer.changedInstance(onCountChange)) 32 else 16) else 0)
    dirty =
        dirty or (if ((changed and 0x180) == 0) (if (composer.changed(hasLoggedToday)) 256 else 128) else 0)
    dirty =
        dirty or (if ((changed and 0xc00) == 0) (if (composer.changedInstance(minutesAvoided)) 2048 else 1024) else 0)
    dirty =
        dirty or (if ((changed and 0x6000) == 0) (if (composer.changedInstance(onSave)) 16384 else 8192) else 0)
    // A set bit in mask means the caller left that parameter at its default.
    if ((mask and 0x20) != 0) {
        // An omitted parameter gets both low bits of its slot set (0x30000 here); the skip check
        // below tests only 0x10000 in this slot, so a default still counts as unchanged.
        dirty = dirty or 0x30000
    } else if ((changed and 0x30000) == 0) {
        dirty = dirty or (if (composer.changed(isPlanTarget)) 131072 else 65536)
    }
    if ((mask and 0x40) != 0) {
        dirty = dirty or 0x180000
    } else if ((changed and 0x180000) == 0) {
        dirty = dirty or (if (composer.changed(planTarget)) 1048576 else 524288)
    }
    if ((mask and 0x80) != 0) {
        dirty = dirty or 0xc00000
    } else if ((changed and 0xc00000) == 0) {
        dirty = dirty or (if (composer.changed(countdownReminderTime)) 8388608 else 4194304)
    }
    if ((mask and 0x100) != 0) {
        dirty = dirty or 0x6000000
    } else if ((changed and 0x6000000) == 0) {
        // Bit 0x8000000 from the caller switches this slot from equality to instance comparison;
        // by default two equal maps count as unchanged.
        dirty =
            dirty or (if (if ((changed and 0x8000000) == 0) composer.changed(extraCounts) else composer.changedInstance(extraCounts)) 67108864 else 33554432)
    }
    if ((mask and 0x200) != 0) {
        dirty = dirty or 0x30000000
    } else if ((changed and 0x30000000) == 0) {
        dirty =
            dirty or (if (composer.changedInstance(onExtraChange)) 536870912 else 268435456)
    }
    if ((mask and 0x400) != 0) {
        dirty1 = dirty1 or 6
    } else if ((changed1 and 6) == 0) {
        // Same rule for replacementCounts, with bit 8 of changed1 choosing instance comparison.
        dirty1 = dirty1 or
                (if (if ((changed1 and 8) == 0) composer.changed(replacementCounts) else composer.changedInstance(
                    replacementCounts
                )
                ) 4 else 2)
    }
    if ((mask and 0x800) != 0) {
        dirty1 = dirty1 or 0x30
    } else if ((changed1 and 0x30) == 0) {
        dirty1 = dirty1 or
                (if (composer.changedInstance(onReplacementChange)) 32 else 16)
    }
    // An unchanged value in each slot gives 2, 16, 128 and so on, summing to 306783378
    // (0x12492492) for dirty and 18 (2+16) for dirty1. Skipping is possible only when both sums
    // match and bit 0 of dirty is clear.
    if (composer.shouldExecute(
            (dirty and 0x12492493) != 306783378 || (dirty1 and 0x13) != 18,
            dirty and 1
        )
    ) {
        // Defaults are resolved after the skip check, so a skipped call never computes or
        // remembers them.
        if ((mask and 0x20) != 0) {
            isPlanTarget = false
        }
        if ((mask and 0x40) != 0) {
            planTarget = 0.0
        }
        if ((mask and 0x80) != 0) {
            countdownReminderTime = null
        }
        if ((mask and 0x100) != 0) {
            extraCounts = emptyMap()
        }
        if ((mask and 0x200) != 0) {
            // The default callback is remembered so one lambda instance survives recompositions; a
            // new lambda on every pass would never compare equal by instance.
            sourceInformationMarkerStart(composer, -1498625657, "CC(remember):Today.kt#9igjgp")
            val cacheComposer = composer
            val remembered = cacheComposer.rememberedValue()
            val value: Any?
            if (remembered === Composer.Empty) {
                val function: Any = { habit: Habit, d: Double -> checkInCardLambda00(habit, d) }
                cacheComposer.updateRememberedValue(function)
                value = function
            } else {
                value = remembered
            }
            onExtraChange = value as ((Habit, Double) -> Unit)
            sourceInformationMarkerEnd(composer)
        }
        if ((mask and 0x400) != 0) {
            // Unlike extraCounts, which defaults to an empty map, an omitted replacementCounts
            // stays null.
            replacementCounts = null
        }
        if ((mask and 0x800) != 0) {
            sourceInformationMarkerStart(composer, -1498617049, "CC(remember):Today.kt#9igjgp")
            val cacheComposer = composer
            val remembered = cacheComposer.rememberedValue()
            val value: Any?
            if (remembered === Composer.Empty) {
                val function: Any = { nicotineReplacement: NicotineReplacement, d: Double ->
                    checkInCardLambda10(
                        nicotineReplacement,
                        d
                    )
                }
                cacheComposer.updateRememberedValue(function)
                value = function
            } else {
                value = remembered
            }
            onReplacementChange = value as ((NicotineReplacement, Double) -> Unit)
            sourceInformationMarkerEnd(composer)
        }
        if (isTraceInProgress()) {
            traceEventStart(
                150395676,
                dirty,
                dirty1,
                "com.ixdetix.desktop.today.CheckInCard (Today.kt:670)"
            )
        }
        // minutesAvoided is called again on every executed pass; its result is not remembered.
        val avoided = minutesAvoided(count)
        // Used below as epoch milliseconds; a new value makes changed(nowMillis) true and rebuilds
        // the cached countdown.
        val nowMillis = rememberMinuteTick(composer, 0)
        sourceInformationMarkerStart(composer, -1498602279, "CC(remember):Today.kt#9igjgp")
        val cacheComposer = composer
        // Recomputed when the minute ticks or the reminder time or logged state changes.
        val invalid = cacheComposer.changed(nowMillis) or
                ((dirty and 0x1c00000) == 8388608) or
                ((dirty and 0x380) == 256)
        val remembered = cacheComposer.rememberedValue()
        val value: Any?
        if (invalid || remembered === Composer.Empty) {
            // A null result leaves countdown null; the system zone id is read again each time the
            // cache is rebuilt.
            val nextCheckIn =
                NotificationPlanningPolicy.pendingReminderToday(
                    Instant.ofEpochMilli(nowMillis),
                    countdownReminderTime,
                    ZoneId.systemDefault().getId(),
                    hasLoggedToday
                )
            val text: Any? = if (nextCheckIn != null) {
                val it = nextCheckIn
                // The remaining time is passed in fractional minutes: a reminder 90,000 ms ahead
                // gives 1.5. The difference is not clamped here.
                Format.checkInCountdown((it.toEpochMilli() - nowMillis) / 60000.0)
            } else {
                null
            }
            cacheComposer.updateRememberedValue(text)
            value = text
        } else {
            value = remembered
        }
        val countdown = value as String?
        sourceInformationMarkerEnd(composer)
        // planTarget is only displayed when isPlanTarget is true, so with both defaults the 0.0
        // target never shows.
        val title: String =
            if (isPlanTarget) t("Today: %1\$s at most", Format.count(planTarget)) else t("Today")
        // Checked in order: logged wins; otherwise a plan target, or more than half a unit avoided
        // in either direction, hides the subtitle. Avoided = -0.4 reaches the last message, while
        // -0.6 yields null.
        val subtitle: String? =
            if (hasLoggedToday) t("Logged. Change today's count any time.")
            else if (isPlanTarget) null
            else if (Math.abs(avoided) > 0.5) null
            else t("Your usual. A plan brings this down for you.")
        // Copied into vals so the content lambda captures the default-resolved values instead of
        // the reassignable locals.
        val extraCounts2 = extraCounts
        val onExtraChange2 = onExtraChange
        val replacementCounts2 = replacementCounts
        val onReplacementChange2 = onReplacementChange
        // Every display value computed above, plus the callbacks, reaches the card body only
        // through this content lambda.
        Card(
            null,
            null,
            rememberComposableLambda(676699789, true, { columnScope: ColumnScope, composer: Composer, changed: Int ->
                checkInCardLambda3(
                    title,
                    subtitle,
                    countdown,
                    extraCounts2,
                    count,
                    onCountChange,
                    onExtraChange2,
                    replacementCounts2,
                    onReplacementChange2,
                    avoided,
                    hasLoggedToday,
                    onSave,
                    columnScope,
                    composer,
                    changed
                )
            }, composer, 54),
            composer,
            384,
            3
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    } else {
        composer.skipToGroupEnd()
    }
    // The vals shadow the vars, so the restart callback captures their current, default-resolved
    // values together with changed, changed1 and mask.
    val endRestartGroup = composer.endRestartGroup()
    if (endRestartGroup != null) {
        val isPlanTarget = isPlanTarget
        val planTarget = planTarget
        val countdownReminderTime = countdownReminderTime
        val extraCounts = extraCounts
        val onExtraChange = onExtraChange
        val replacementCounts = replacementCounts
        val onReplacementChange = onReplacementChange
        endRestartGroup.updateScope { composer, force ->
            checkInCardLambda4(
                count,
                onCountChange,
                hasLoggedToday,
                minutesAvoided,
                onSave,
                isPlanTarget,
                planTarget,
                countdownReminderTime,
                extraCounts,
                onExtraChange,
                replacementCounts,
                onReplacementChange,
                changed,
                changed1,
                mask,
                composer,
                force
            )
        }
    }
}

/**
 * Reads doubleValue; a read during composition subscribes the reader to later writes such as
 * todayScreenLambda2's.
 */
private fun todayScreenLambda1(todayCountDelegate: MutableDoubleState): Double {
    val value: Double = todayCountDelegate.doubleValue
    return value
}

/**
 * Assigning doubleValue notifies every reader of this state that it changed.
 */
private fun todayScreenLambda2(todayCountDelegate: MutableDoubleState, d: Double) {
    todayCountDelegate.doubleValue = d
}

/**
 * Returns the whole extras map held by the state object.
 */
private fun todayScreenLambda4(
    todayExtrasDelegate: MutableState<Map<Habit, Double>>
): Map<Habit, Double> {
    return todayExtrasDelegate.value
}

/**
 * Replaces the whole map in a single write, pairing with todayScreenLambda4.
 */
private fun todayScreenLambda5(
    todayExtrasDelegate: MutableState<Map<Habit, Double>>,
    map: Map<Habit, Double>
) {
    todayExtrasDelegate.value = map
}

/**
 * Returns the whole replacements map held by the state object.
 */
private fun todayScreenLambda7(
    todayReplacementsDelegate: MutableState<Map<NicotineReplacement, Double>>
): Map<NicotineReplacement, Double> {
    return todayReplacementsDelegate.value
}

/**
 * Replaces the replacements map in a single write, pairing with todayScreenLambda7.
 */
private fun todayScreenLambda8(
    todayReplacementsDelegate: MutableState<Map<NicotineReplacement, Double>>,
    map: Map<NicotineReplacement, Double>
) {
    todayReplacementsDelegate.value = map
}

/**
 * Returns the nullable photo error text.
 */
private fun todayScreenLambda13(
    photoErrorDelegate: MutableState<String?>
): String? {
    return photoErrorDelegate.value
}

/**
 * Internal rather than private, so other code in the module can set the error; passing null stores
 * null.
 */
internal fun todayScreenLambda14(
    photoErrorDelegate: MutableState<String?>,
    s: String?
) {
    photoErrorDelegate.value = s
}

/**
 * Returns the photo loading flag.
 */
private fun todayScreenLambda16(isPhotoLoadingDelegate: MutableState<Boolean>): Boolean {
    val value: Boolean = isPhotoLoadingDelegate.value
    return value
}

/**
 * Internal, like todayScreenLambda14, so the loading flag can be set from elsewhere in the module.
 */
internal fun todayScreenLambda17(isPhotoLoadingDelegate: MutableState<Boolean>, z: Boolean) {
    isPhotoLoadingDelegate.value = z
}

/**
 * Returns the flag read by the quit plan state's readers.
 */
private fun todayScreenLambda19(isShowingQuitPlanDelegate: MutableState<Boolean>): Boolean {
    val value: Boolean = isShowingQuitPlanDelegate.value
    return value
}

/**
 * Sets the quit plan flag, pairing with todayScreenLambda19.
 */
private fun todayScreenLambda20(isShowingQuitPlanDelegate: MutableState<Boolean>, z: Boolean) {
    isShowingQuitPlanDelegate.value = z
}

/**
 * Returns the share flag.
 */
private fun todayScreenLambda22(isShowingShareDelegate: MutableState<Boolean>): Boolean {
    val value: Boolean = isShowingShareDelegate.value
    return value
}

/**
 * Sets the share flag, pairing with todayScreenLambda22.
 */
private fun todayScreenLambda23(isShowingShareDelegate: MutableState<Boolean>, z: Boolean) {
    isShowingShareDelegate.value = z
}

/**
 * Returns the health timeline flag.
 */
private fun todayScreenLambda25(isShowingHealthTimelineDelegate: MutableState<Boolean>): Boolean {
    val value: Boolean = isShowingHealthTimelineDelegate.value
    return value
}
