/*
 * Builds the confirmation dialog for saving a replayed onboarding. Each draft field is compared
 * with the app model's current value or the app-lock settings, and every field that would change
 * adds one icon, title and subtitle row. The draft photo, or the default photo when the draft has
 * none, is decoded once. That photo, the rows, the draft and the replay then go to
 * ReplaySaveDialogContent.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.TrendingDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.window.Dialog
import com.ixdetix.desktop.DefaultReasonPhoto
import com.ixdetix.desktop.lock.AppLockSettings
import com.ixdetix.desktop.lock.label
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.t
import org.jetbrains.skia.Image

/** Optional promise header override, read from the environment. */
val debugPromiseHeader: String? = System.getenv("THE_LONG_VIEW_PROMISE_HEADER")

/**
 * The replay save dialog: lists every setting the draft actually changes.
 */
@Composable
private fun ReplaySaveDialog(replay: Replay, draft: OnboardingDraft) {
    val m = replay.appModel
    val lock = AppLockSettings
    val rows = buildList {
        // With no quit plan, the pending plan length is the baseline, so re-picking the pending
        // length adds no row.
        val currentPlan = m.quitPlan?.totalDays ?: m.pendingQuitPlanDays
        val plan = draft.planDays()
        // A null plan adds no row. A whole-week plan is labelled in weeks: 21 days reads "3
        // weeks", while 20 days stays "20 days".
        if (plan != null && plan != currentPlan) {
            add(
                Triple(
                    Icons.Filled.TrendingDown,
                    if (plan % 7 == 0) t("Down to zero in %1${'$'}d weeks", plan / 7)
                    else t("Down to zero in %1${'$'}d days", plan),
                    t("Your Walk Down Plan, one step at a time"),
                )
            )
        }
        if (draft.reminderTime != m.settings.dailyReminderTime) {
            add(
                Triple(
                    Icons.Filled.Notifications,
                    t("A reminder at %1${'$'}s", Format.timeOfDayLabel(draft.reminderTime)),
                    t("The hour you said is hardest"),
                )
            )
        }
        // A null draft price adds no row.
        val price = draft.pricePerPack
        if (price != null && price != m.settings.pricePerPack) {
            add(
                Triple(
                    Icons.Filled.Payments,
                    t("Price per pack: %1${'$'}s", Format.money(price)),
                    t("So the money you keep is your own"),
                )
            )
        }
        // The reason is trimmed first and a null caption counts as empty. So a blank reason
        // against no caption, or a reason differing only by outer spaces, adds no row.
        if (draft.reason.trim() != (m.reasonCaption ?: "")) {
            add(
                Triple(
                    Icons.Filled.FormatQuote,
                    t("Your reason, in your words"),
                    t("Written across your photo, every day"),
                )
            )
        }
        // contentEquals compares the bytes, not the references, and treats two nulls as equal.
        if (!draft.photoBytes.contentEquals(m.photoBytes)) {
            add(
                Triple(
                    Icons.Filled.PhotoCamera,
                    t("Your photo, behind your number"),
                    t("The reason you will see every day"),
                )
            )
        }
        // The lock counts as on today when it is enabled or waiting for premium. While the lock is
        // wanted, a changed relock delay also adds a row. Its subtitle names the delay, and it is
        // empty when turning the lock off.
        if (draft.wantsAppLock != (lock.isEnabled || lock.isWaitingForPremium) ||
            (draft.wantsAppLock && draft.appLockRelock != lock.relock)
        ) {
            add(
                Triple(
                    Icons.Filled.Lock,
                    if (draft.wantsAppLock) t("App lock: On")
                    else t("App lock: Off"),
                    if (draft.wantsAppLock)
                        t("Lock after: %1${'$'}s", draft.appLockRelock.label)
                    else "",
                )
            )
        }
    }
    // If the default bytes are also null, photo stays null.
    val shownDraftPhoto = draft.photoBytes ?: DefaultReasonPhoto.bytes
    // Decoded once per photo; a photo that fails to decode shows none.
    val photo =
        remember(shownDraftPhoto) {
            shownDraftPhoto?.let { bytes ->
                runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
            }
        }
    // Dismissing the dialog reports false to the replay.
    Dialog(onDismissRequest = { replay.onDone(false) }) {
        ReplaySaveDialogContent(photo, draft, rows, replay)
    }
}
