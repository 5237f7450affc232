/*
 * Converts a sync snapshot to and from a versioned JSON envelope in UTF-8 bytes. Encoding maps the
 * domain snapshot into an Envelope through its secondary constructor, which stamps the current
 * format version. Decoding parses the envelope first, then checks the version, and only then
 * rebuilds the domain snapshot. Times travel as epoch milliseconds and day keys as their string
 * values.
 */
package com.ixdetix.domain

import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object SyncWire {

    /**
     * Schema version of the payload. [decode] rejects any payload that carries a different
     * version.
     */
    const val FORMAT_VERSION: Int = 1

    private val json = Json {
        // Keys this app does not know are skipped instead of failing the whole payload.
        ignoreUnknownKeys = true
        // Properties equal to their defaults are still written, so every envelope lists them.
        encodeDefaults = true
        // Null properties are left out when encoding, and missing nullable keys decode as null.
        explicitNulls = false
    }

    /**
     * Serializes a [SyncSnapshot] into the versioned wire envelope.
     */
    fun encode(snapshot: SyncSnapshot): ByteArray =
        json.encodeToString(Envelope.serializer(), Envelope(snapshot)).toByteArray(Charsets.UTF_8)

    /**
     * Parses an envelope produced by [encode]. Throws [Failure.Malformed] for undecodable
     * bytes and [Failure.UnsupportedVersion] for a format the app does not understand.
     */
    fun decode(bytes: ByteArray): SyncSnapshot {
        // Any parse error is reported as Malformed, even when the payload also carries a different
        // version.
        val envelope = try {
            json.decodeFromString(Envelope.serializer(), bytes.toString(Charsets.UTF_8))
        } catch (e: Exception) {
            throw Failure.Malformed
        }
        // The version is only checked after the whole envelope has decoded.
        if (envelope.version != FORMAT_VERSION) {
            throw Failure.UnsupportedVersion(envelope.version)
        }
        return envelope.snapshot()
    }

    /**
     * Sub-millisecond precision is dropped. For example, an instant 1 second plus 1,234,567
     * nanoseconds after the epoch becomes 1001 and comes back as exactly 1.001 seconds.
     */
    internal fun millis(instant: Instant): Long = instant.toEpochMilli()

    internal fun instant(millis: Long): Instant = Instant.ofEpochMilli(millis)

    /** Errors surfaced while decoding an incoming sync payload. */
    sealed class Failure(message: String) : Exception(message) {
        /** The payload is not valid JSON or not shaped like a sync envelope. */
        data object Malformed : Failure("The sync payload is not readable.")

        /** The payload carries a format version this app does not support. */
        data class UnsupportedVersion(val version: Int) : Failure(
            "Sync payload format version $version is newer than this app understands.",
        )
    }

    /** Wire form of a [SyncSnapshot]; days are keyed by their string value and times by epoch millis. */
    @Serializable
    data class Envelope(
        val version: Int,
        val deviceId: String = "",
        val updatedAt: Long = 0L,
        val profile: Profile? = null,
        val ledger: Map<String, Entry> = emptyMap(),
        val settings: Settings = Settings(),
        val trackingStartDay: String? = null,
        val quitPlan: Plan? = null,
        val hasGraduated: Boolean = false,
        val photoHash: String? = null,
        val photoUpdatedAt: Long? = null,
        val reasonCaption: String? = null,
        val profileName: String? = null,
        val profileNameUpdatedAt: Long? = null,
    ) {
        /**
         * The version is always set to FORMAT_VERSION here, so decode accepts anything this app
         * encodes. Nullable domain values stay null rather than being mapped.
         */
        constructor(snapshot: SyncSnapshot) : this(
            version = FORMAT_VERSION,
            deviceId = snapshot.deviceId,
            updatedAt = millis(snapshot.updatedAt),
            profile = snapshot.profile?.let { Profile(it) },
            ledger = snapshot.ledger.entries.entries.associate { (day, log) -> day.value to Entry(log) },
            settings = Settings(snapshot.settings),
            trackingStartDay = snapshot.trackingStartDay?.value,
            quitPlan = snapshot.quitPlan?.let { Plan(it) },
            hasGraduated = snapshot.hasGraduated,
            photoHash = snapshot.photoHash,
            photoUpdatedAt = snapshot.photoUpdatedAt?.let { millis(it) },
            reasonCaption = snapshot.reasonCaption,
            profileName = snapshot.profileName,
            profileNameUpdatedAt = snapshot.profileNameUpdatedAt?.let { millis(it) },
        )

        /**
         * Days that fail to parse are dropped rather than failing the payload. A null
         * trackingStartDay or a failed parse both give a null start day.
         */
        fun snapshot(): SyncSnapshot = SyncSnapshot(
            deviceId = deviceId,
            updatedAt = instant(updatedAt),
            profile = profile?.domain(),
            ledger = SmokingLedger(
                buildMap {
                    for ((rawDay, entry) in ledger) {
                        val day = DayKey(rawDay) ?: continue // skip keys that do not parse as a day
                        // Each entry is rebuilt with its parsed day passed in, because the wire
                        // Entry does not carry its own day.
                        put(day, entry.log(day))
                    }
                },
            ),
            settings = settings.domain(),
            trackingStartDay = trackingStartDay?.let { DayKey(it) },
            quitPlan = quitPlan?.domain(),
            hasGraduated = hasGraduated,
            photoHash = photoHash,
            photoUpdatedAt = photoUpdatedAt?.let { instant(it) },
            reasonCaption = reasonCaption,
            profileName = profileName,
            profileNameUpdatedAt = profileNameUpdatedAt?.let { instant(it) },
        )
    }

    /** Wire form of [SmokerProfile]. */
    @Serializable
    data class Profile(
        val currentAge: Int = 0,
        val sex: String = Sex.UNSTATED.rawValue,
        val yearsSmoking: Double = 0.0,
        val baselineCigarettesPerDay: Double = 0.0,
        val extras: List<Extra> = emptyList(),
        // Absent means true; only an explicit opt-out is sent.
        val tracksCigarettes: Boolean? = null,
    ) {
        /**
         * True becomes null and false stays false, so only an opt-out carries a value.
         */
        constructor(profile: SmokerProfile) : this(
            currentAge = profile.currentAge,
            sex = profile.sex.rawValue,
            yearsSmoking = profile.yearsSmoking,
            baselineCigarettesPerDay = profile.baselineCigarettesPerDay,
            extras = profile.extras.map { Extra(it) },
            tracksCigarettes = if (profile.tracksCigarettes) null else false,
        )

        /**
         * An unknown sex string falls back to UNSTATED, and extras whose domain() returns null are
         * dropped. A null tracksCigarettes reads as true, so a default Profile decodes to age 0,
         * UNSTATED, no extras, with tracking on.
         */
        fun domain(): SmokerProfile = SmokerProfile(
            currentAge = currentAge,
            sex = Sex.fromRawValue(sex) ?: Sex.UNSTATED,
            yearsSmoking = yearsSmoking,
            baselineCigarettesPerDay = baselineCigarettesPerDay,
            extras = extras.mapNotNull { it.domain() },
            tracksCigarettes = tracksCigarettes ?: true,
        )
    }

    @Serializable
    data class Extra(
        val habit: String = "",
        val baselinePerDay: Double = 0.0,
        val pricePerPack: Double? = null,
        val unitsPerPack: Double? = null,
    ) {
        /**
         * Writes the habit as its raw value, which domain() parses back, so an extra round-trips
         * unchanged.
         */
        constructor(extra: ExtraHabit) : this(
            extra.habit.rawValue,
            extra.baselinePerDay,
            extra.pricePerPack,
            extra.unitsPerPack
        )

        // Cigarettes are not an extra habit, so they map to no domain value.
        fun domain(): ExtraHabit? {
            // An unrecognized raw value parses to null, so a bad row is dropped instead of failing
            // the whole decode.
            val h = Habit.fromRawValue(habit)
            if (h == null || h == Habit.CIGARETTES) return null
            return ExtraHabit(h, baselinePerDay, pricePerPack, unitsPerPack)
        }
    }

    /**
     * One app's settings.
     *
     * Strings are raw values so that renaming an enum does not invalidate
     * synced data; a null price means "not set". Bindings below map
     * explicitly, field by field, to and from [UserSettings].
     */
    @Serializable
    data class Settings(
        val dailyReminderTime: String = UserSettings.defaultDailyReminderTime,
        val deadlineLocalTime: String = UserSettings.defaultDeadlineLocalTime,
        val pricePerPack: Double? = null,
        val cigarettesPerPack: Double = UserSettings.defaultCigarettesPerPack,
        val lifeTableRegion: String? = null,
        val currencyCode: String? = null,
        val dayStartMode: String? = null
    ) {
        /**
         * Each field is copied straight across except dayStartMode. The default AT_SET_TIME
         * becomes null, and any other mode becomes its rawValue. As a result, a record built from
         * settings in AT_SET_TIME equals one decoded from data that lacks the field, since that
         * field's default is also null.
         */
        constructor(settings: UserSettings) : this(
            dailyReminderTime = settings.dailyReminderTime,
            deadlineLocalTime = settings.deadlineLocalTime,
            pricePerPack = settings.pricePerPack,
            cigarettesPerPack = settings.cigarettesPerPack,
            lifeTableRegion = settings.lifeTableRegion,
            currencyCode = settings.currencyCode,
            // The default mode travels as absent (null), not as its raw string.
            dayStartMode =
                if (settings.dayStartMode == DayStartMode.AT_SET_TIME) null
                else settings.dayStartMode.rawValue
        )

        /** Maps the wire settings back to the domain settings. */
        fun domain(): UserSettings = UserSettings(
            dailyReminderTime = dailyReminderTime,
            deadlineLocalTime = deadlineLocalTime,
            pricePerPack = pricePerPack,
            cigarettesPerPack = cigarettesPerPack,
            lifeTableRegion = lifeTableRegion,
            currencyCode = currencyCode,
            dayStartMode = DayStartMode.fromRawValue(dayStartMode)
        )
    }

    @Serializable
    data class Plan(
        val startCigarettesPerDay: Double = 0.0,
        val startDay: String = "",
        val weeks: Int = 0,
        val days: Int? = null,
    ) {
        /**
         * Keeps startDay as its raw string and customDays under days, which domain() reads back.
         */
        constructor(plan: QuitPlan) : this(
            startCigarettesPerDay = plan.startCigarettesPerDay,
            startDay = plan.startDay.value,
            weeks = plan.weeks,
            days = plan.customDays,
        )

        /** Rebuilds the domain plan; returns null when [startDay] is not a valid day key. */
        fun domain(): QuitPlan? {
            val startDay = DayKey(startDay) ?: return null
            // A non-null days value takes precedence: days = 10 with weeks = 4 passes 10 to
            // createForDays and ignores weeks.
            days?.let { return QuitPlan.createForDays(startCigarettesPerDay, startDay, it) }
            return QuitPlan.create(startCigarettesPerDay, startDay, weeks)
        }
    }

    /** Wire shape of one entry: epoch millis + source rawValue. */
    @Serializable
    data class TimedCigarette(
        val t: Long,
        val s: String
    )

    /** Wire entries → domain entries. A missing/null array decodes as empty;
     *  an unknown source falls back to ADDED_BY_USER. */
    private fun entries(wire: List<TimedCigarette>?): List<CigaretteEntry> =
        (wire ?: emptyList()).map {
            CigaretteEntry(instant(it.t), CigaretteSource.fromRawValue(it.s) ?: CigaretteSource.ADDED_BY_USER)
        }

    /** Empty lists become null, so they are left out of the encoded output. */
    private fun wire(entries: List<CigaretteEntry>): List<TimedCigarette>? =
        entries.takeIf { it.isNotEmpty() }?.map { TimedCigarette(millis(it.time), it.source.rawValue) }

    /**
     * Every property has a default, so a payload missing any key still decodes. The nullable
     * fields default to null rather than zero, so an absent value stays distinct from a recorded
     * zero.
     */
    @Serializable
    data class Entry(
        val cigarettesSmoked: Double = 0.0,
        val isLogged: Boolean = false,
        val isCheckedIn: Boolean? = null,
        val loggedAt: Long? = null,
        val pouches: Double? = null,
        val vapes: Double? = null,
        val replacements: Map<String, Double>? = null,
        val cravings: Int? = null,
        val triggers: Map<String, Int>? = null,
        val cigaretteTimes: List<TimedCigarette>? = null,
        val pouchTimes: List<TimedCigarette>? = null,
        val vapeTimes: List<TimedCigarette>? = null,
        val cravingTimes: List<Long>? = null
    ) {
        /**
         * Empty maps and lists, and a beaten count of zero, are written as null. log turns those
         * nulls back into zero or empty collections, so a round trip keeps the same values.
         */
        constructor(log: DailyLog) : this(
            cigarettesSmoked = log.cigarettesSmoked,
            isLogged = log.isLogged,
            isCheckedIn = log.isCheckedIn,
            loggedAt = log.loggedAt?.let { SyncWire.millis(it) },
            pouches = log.pouches,
            vapes = log.vapes,
            replacements = log.replacements.takeIf { it.isNotEmpty() }?.mapKeys { it.key.rawValue },
            cravings = log.cravings.beaten.takeIf { it > 0 },
            triggers = log.cravings.triggers.takeIf { it.isNotEmpty() }?.mapKeys { it.key.rawValue },
            cigaretteTimes = log.cigaretteEntries.takeIf { it.isNotEmpty() }
                ?.map { TimedCigarette(SyncWire.millis(it.time), it.source.rawValue) },
            pouchTimes = wire(log.pouchEntries),
            vapeTimes = wire(log.vapeEntries),
            cravingTimes = log.cravings.times.takeIf { it.isNotEmpty() }?.map(SyncWire::millis),
        )

        /**
         * Replacement and trigger keys that fromRawValue does not recognise are dropped instead of
         * failing the whole log.
         */
        fun log(day: DayKey): DailyLog = DailyLog(
            day = day,
            cigarettesSmoked = cigarettesSmoked,
            isLogged = isLogged,
            isCheckedIn = isCheckedIn,
            loggedAt = loggedAt?.let(::instant),
            pouches = pouches,
            vapes = vapes,
            replacements = replacements.orEmpty()
                .mapNotNull { (key, value) -> NicotineReplacement.fromRawValue(key)?.let { it to value } }
                .toMap(),
            cravings = CravingDay(
                beaten = cravings ?: 0,
                triggers = triggers.orEmpty()
                    .mapNotNull { (key, value) -> CravingTrigger.fromRawValue(key)?.let { it to value } }
                    .toMap(),
                times = (cravingTimes ?: emptyList()).map(SyncWire::instant),
            ),
            cigaretteEntries = entries(cigaretteTimes),
            pouchEntries = entries(pouchTimes),
            vapeEntries = entries(vapeTimes),
        )
    }
}
