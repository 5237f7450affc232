package com.ixdetix.persistence

import com.ixdetix.domain.CigaretteSource
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.DayStartMode
import com.ixdetix.domain.ExtraHabit
import com.ixdetix.domain.Habit
import com.ixdetix.domain.QuitPlan
import com.ixdetix.domain.Sex
import com.ixdetix.domain.SmokerProfile
import com.ixdetix.domain.SmokingLedger
import com.ixdetix.domain.UserSettings
import java.time.Instant
import kotlin.test.assertEquals
import kotlin.test.assertIs
import org.junit.jupiter.api.Test

class PersistedStateJsonTest {
    private fun day(value: String) = DayKey(value)!!

    @Test
    fun stateSurvivesARoundTrip() {
        val now = Instant.parse("2024-05-03T12:00:00Z")
        val ledger = SmokingLedger()
        // A corrected day before tracking started, and timed pouches and vapes.
        ledger.log(4.0, day("2024-04-20"), now)
        ledger.log(0.0, day("2024-05-01"), now)
        ledger.addEntry(Habit.POUCHES, now, day("2024-05-02"), now, CigaretteSource.ADDED_BY_USER)
        ledger.addEntry(Habit.VAPES, now.minusSeconds(60), day("2024-05-02"), now)
        ledger.addCigarette(now, day("2024-05-03"), now)
        val state = PersistedState(
            profile = SmokerProfile(40, Sex.FEMALE, 20.0, 15.0, listOf(ExtraHabit(Habit.POUCHES, 5.0, 6.0, 20.0))),
            ledger = ledger,
            settings = UserSettings(pricePerPack = 8.5, currencyCode = "EUR", dayStartMode = DayStartMode.ON_CHECK_IN),
            trackingStartDay = day("2024-05-01"),
            quitPlan = QuitPlan.createForDays(15.0, day("2024-05-01"), 20),
            reasonCaption = "For Mia",
            profileName = "Ann",
            profileNameUpdatedAt = Instant.ofEpochMilli(now.toEpochMilli()),
        )
        val loaded = PersistedStateJson.load(PersistedStateJson.encode(state, now))
        assertIs<PersistedStateJson.Loaded.Ok>(loaded)
        assertEquals(state, loaded.state)
        assertEquals(20, loaded.state.quitPlan!!.totalDays)
        assertEquals(1, loaded.state.ledger.entry(day("2024-05-02"))!!.vapeEntries.size)
    }

    @Test
    fun missingAndCorruptStorage() {
        assertEquals(PersistedStateJson.Loaded.Absent, PersistedStateJson.load("  "))
        assertEquals(PersistedStateJson.Loaded.Unreadable, PersistedStateJson.load("{not json"))
        assertEquals(PersistedState(), PersistedStateJson.decode("{not json"))
        // Day keys written with Arabic-Indic digits still read back.
        val text = """{"trackingStartDay":"٢٠٢٤-٠٥-٠١","ledger":{"٢٠٢٤-٠٥-٠١":{"cigarettesSmoked":1.0,"isLogged":true}}}"""
        val state = PersistedStateJson.decode(text)
        assertEquals(day("2024-05-01"), state.trackingStartDay)
        assertEquals(1.0, state.ledger.entry(day("2024-05-01"))!!.cigarettesSmoked)
    }
}
