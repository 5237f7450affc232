/*
 * Merges two device snapshots without any stored state: merge picks the newer side with isNewer,
 * copies it, and fills each field by the rule that fits it. Ledgers are merged day by day through
 * mergeLedgers, which passes days present on both sides to resolve. Photo and name fields are
 * chosen by their own timestamps through photoAuthority and nameAuthority, whichever snapshot is
 * newer overall. Because ties go to the larger deviceId, swapping the arguments gives the same
 * winner unless both updatedAt and deviceId are equal.
 */
package com.ixdetix.domain

/**
 * Deterministic last-write-wins merge of two devices' [SyncSnapshot]s.
 *
 * Resolution rules:
 *  - Profile / settings / quitPlan follow whichever side was edited more
 *    recently, falling back to the other side where the newer one has none.
 *    trackingStartDay instead takes the earliest of the two.
 *  - Ledger is per-day: the newer side's day wins, except a logged day is never
 *    overwritten by an unlogged one. hasGraduated is sticky.
 *  - Photo and profile name each follow their own timestamp: see [photoAuthority]
 *    and [nameAuthority].
 */
object SyncMerge {

    /** Strict "a is newer than b", with deviceId as a total-order tiebreak. */
    internal fun isNewer(a: SyncSnapshot, b: SyncSnapshot): Boolean =
        if (a.updatedAt != b.updatedAt) a.updatedAt > b.updatedAt
        else a.deviceId > b.deviceId

    fun merge(a: SyncSnapshot, b: SyncSnapshot): SyncSnapshot {
        val newer = if (isNewer(a, b)) a else b
        // Identity comparison keeps older pointing at the other argument even when a and b are
        // equal data objects.
        val older = if (newer === a) b else a
        val photoSource = photoAuthority(a, b)
        val nameSource = nameAuthority(a, b)
        // The copy keeps the newer side's deviceId and updatedAt, and every settings field except
        // currencyCode comes from the newer side alone.
        return newer.copy(
            profile = newer.profile ?: older.profile,
            ledger = mergeLedgers(newer.ledger, older.ledger),
            settings = newer.settings.copy(
                currencyCode = newer.settings.currencyCode ?: older.settings.currencyCode,
            ),
            trackingStartDay = earliest(newer.trackingStartDay, older.trackingStartDay),
            quitPlan = newer.quitPlan ?: older.quitPlan,
            hasGraduated = newer.hasGraduated || older.hasGraduated,
            photoHash = photoSource?.photoHash,
            photoUpdatedAt = photoSource?.photoUpdatedAt,
            reasonCaption = photoSource?.reasonCaption,
            profileName = nameSource?.profileName,
            profileNameUpdatedAt = nameSource?.profileNameUpdatedAt,
        )
    }

    /**
     * True when two snapshots carry the same syncable state regardless of which
     * device/time authored them.
     */
    fun hasSameContent(a: SyncSnapshot, b: SyncSnapshot): Boolean =
        a.profile == b.profile &&
            a.ledger == b.ledger &&
            a.settings == b.settings &&
            a.trackingStartDay == b.trackingStartDay &&
            a.quitPlan == b.quitPlan &&
            a.hasGraduated == b.hasGraduated &&
            a.photoHash == b.photoHash &&
            a.reasonCaption == b.reasonCaption &&
            a.profileName == b.profileName

    internal fun mergeLedgers(newer: SmokingLedger, older: SmokingLedger): SmokingLedger {
        // Seeding from older keeps days that only the older side has. Newer days then replace or
        // merge into them, and days new to the map are appended after the older ones.
        val merged = LinkedHashMap<DayKey, DailyLog>(older.entries)
        for ((day, newerLog) in newer.entries) {
            val olderLog = merged[day]
            merged[day] = if (olderLog == null) newerLog else resolve(newerLog, olderLog)
        }
        return SmokingLedger(merged)
    }

    /**
     * Example: if newer is unlogged and older is logged, base is older, but cravings are still
     * combined from both sides.
     */
    internal fun resolve(newer: DailyLog, older: DailyLog): DailyLog {
        // A logged day beats an unlogged one, regardless of which side is newer.
        val base = if (newer.isLogged != older.isLogged && older.isLogged) older else newer
        // Cravings from both sides are combined.
        var result = base.withCravings(CravingDay.merged(newer.cravings, older.cravings))
        // For each habit, when both sides agree on the count but the older side
        // holds more individual entries, keep the older side's entries.
        if (older.cigarettesSmoked == base.cigarettesSmoked &&
            older.cigaretteEntries.size > base.cigaretteEntries.size
        ) {
            // If both sides report 3 cigarettes but older has 3 entries and base has 2, the older
            // list replaces base's.
            result = result.withCigaretteEntries(older.cigaretteEntries)
        }
        if (older.pouches == base.pouches &&
            older.pouchEntries.size > base.pouchEntries.size
        ) {
            result = result.withEntries(Habit.POUCHES, older.pouchEntries)
        }
        if (older.vapes == base.vapes &&
            older.vapeEntries.size > base.vapeEntries.size
        ) {
            result = result.withEntries(Habit.VAPES, older.vapeEntries)
        }
        return result
    }

    /**
     * Photo precedence: a side with a dated photo beats one without; when both
     * are dated the newer one wins, with deviceId as the tiebreak. If neither
     * side has a photo timestamp, there is no authority (null).
     */
    internal fun photoAuthority(a: SyncSnapshot, b: SyncSnapshot): SyncSnapshot? {
        val aAt = a.photoUpdatedAt
        val bAt = b.photoUpdatedAt
        return when {
            // When both sides are undated the result is null, so the merged photoHash,
            // photoUpdatedAt and reasonCaption all become null.
            aAt == null -> if (bAt == null) null else b
            bAt == null -> a
            // Example: a at 10:00 and b at 09:00 picks a, and equal times go to the larger
            // deviceId.
            aAt != bAt -> if (aAt > bAt) a else b
            else -> if (a.deviceId > b.deviceId) a else b
        }
    }

    /** Name precedence, same rules as [photoAuthority] using the name timestamp. */
    internal fun nameAuthority(a: SyncSnapshot, b: SyncSnapshot): SyncSnapshot? {
        val aAt = a.profileNameUpdatedAt
        val bAt = b.profileNameUpdatedAt
        return when {
            aAt == null -> if (bAt == null) null else b
            bAt == null -> a
            aAt != bAt -> if (aAt > bAt) a else b
            else -> if (a.deviceId > b.deviceId) a else b
        }
    }

    /**
     * A null side means it has no start day, so the other side's day is kept, and two nulls give
     * null.
     */
    internal fun earliest(a: DayKey?, b: DayKey?): DayKey? = when {
        a == null -> b
        b == null -> a
        else -> if (a <= b) a else b
    }

}
