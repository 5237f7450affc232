/*
 * Turns a sync status and the moment of the last successful sync into one sentence for the user.
 * Syncing gets a fixed sentence. Each trouble outcome maps to its own message, and Failed passes
 * its reason through unchanged. Idle and Completed share settled, which explains sync before the
 * first run and afterwards says when sync last ran, relative to the day of the given now in the
 * given zone.
 */
package com.ixdetix.sync

import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.t

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * The sentences that describe sync to the user.
 *
 * These take a moment and zone as arguments, so the wording can be tested
 * against a fixed clock.
 */
object SyncStatusText {
    // English formats, fixed to Locale.US so they read the same whatever the device locale.
    private val TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.US)
    private val DATE = DateTimeFormatter.ofPattern("MMM d", Locale.US)
    private val DATE_WITH_YEAR = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)

    /** One sentence describing the given sync status. */
    fun sentence(
        status: SyncStatus,
        lastSyncedAt: Instant?,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String =
        when (status) {
            SyncStatus.Syncing -> t("Syncing.")
            // Idle and a Completed trouble both reach settled, so the last-sync wording depends
            // only on lastSyncedAt and not on which of the two arrived.
            SyncStatus.Idle -> settled(lastSyncedAt, now, zone)
            is SyncStatus.Trouble ->
                when (val failure = status.outcome) {
                    // This is the same text that NOT_SIGNED_IN exposes to other callers.
                    SyncOutcome.NoLicense -> NOT_SIGNED_IN
                    SyncOutcome.Offline -> t("Could not reach the internet. Everything is safe on this device, and sync will try again.")
                    SyncOutcome.NotSubscribed -> t("Sync is part of Premium, and this subscription is not active right now.")
                    SyncOutcome.SignInAgain -> t("This device needs activating again before it can sync.")
                    SyncOutcome.NeedsRecoveryCode -> t("Your other devices are already syncing. Enter your recovery code below to let this one in.")
                    SyncOutcome.WrongRecoveryCode -> t("That code does not match your other devices, so nothing here could be opened. Check it on a device that is already syncing and try again.")
                    is SyncOutcome.Failed -> failure.reason
                    is SyncOutcome.Completed -> settled(lastSyncedAt, now, zone)
                }
        }

    /**
     * What to say when nothing is wrong: before sync has ever run, what sync is;
     * afterwards, when it last ran.
     */
    private fun settled(
        lastSyncedAt: Instant?,
        now: Instant,
        zone: ZoneId,
    ): String =
        if (lastSyncedAt == null) {
            // A null lastSyncedAt means no sync has been recorded, so the sentence describes sync
            // instead of giving a time.
            WHAT_SYNC_IS
        } else {
            lastSynced(lastSyncedAt, now, zone)
        }

    private fun lastSynced(
        at: Instant,
        now: Instant,
        zone: ZoneId,
    ): String {
        // Both instants are converted into the same zone before their dates are compared. For
        // example, 23:30 UTC and 00:30 UTC the next day count as yesterday in UTC, but in UTC+2
        // they become 01:30 and 02:30 on one date.
        val moment = at.atZone(zone)
        val today = now.atZone(zone).toLocalDate()
        val day = moment.toLocalDate()

        // Only the exact value "en" selects the fixed US patterns. Any other value uses localized
        // formats for L10n.locale, where withYear has no effect.
        val english = L10n.language == "en"
        fun date(withYear: Boolean) =
            if (english) {
                moment.format(if (withYear) DATE_WITH_YEAR else DATE)
            } else {
                moment.format(
                    DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(L10n.locale),
                )
            }
        val clock =
            if (english) {
                moment.format(TIME)
            } else {
                moment.format(
                    DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(L10n.locale),
                )
            }

        // The branches are checked in order. With today on Jan 1, 2024, a Dec 31, 2023 sync reads
        // as yesterday. With today on Mar 5, 2024, the same sync fails both day checks and the
        // same-year check, so it gets the dated form with the year.
        return when {
            day == today -> t("Last synced at %1\$s.", clock)
            day == today.minusDays(1) -> t("Last synced yesterday at %1\$s.", clock)
            day.year == today.year -> t("Last synced on %1\$s at %2\$s.", date(false), clock)
            else -> t("Last synced on %1\$s at %2\$s.", date(true), clock)
        }
    }

    /** What losing the recovery code means. */
    val RECOVERY_CODE_LAST_RESORT: String
        get() =
            t(
                "If you lose this code and no longer have a device that is already syncing, " +
                    "your history and photos cannot be brought back. Not by us either: the key " +
                    "never reaches us, and we hold nothing that can open your history.",
            )

    /**
     * These are getters, so t runs on every read rather than once when the object is first set up.
     */
    val NOT_SIGNED_IN: String get() = t("Sign in with your email to sync this device.")

    val WHAT_SYNC_IS: String
        get() =
            t(
                "Your check-ins follow you between the devices you use. Everything is " +
                    "encrypted on this device before it leaves, and nobody at our end can read " +
                    "your history.",
            )
}
