/*
 * Builds an unlocked and a locked WidgetFeed at a fixed instant in UTC and writes each to a
 * temporary directory. Each file is read back as a flat JSON object with string values.
 */
package com.ixdetix.desktop.widget

import com.ixdetix.format.Format
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class WidgetFeedTest {
    private fun written(dir: File) =
        Json.parseToJsonElement(File(dir, WidgetFeed.FILE_NAME).readText()).jsonObject.mapValues { it.value.jsonPrimitive.content }

    @Test
    fun writesTheGlanceStateAsWidgetJson() {
        val dir = createTempDirectory().toFile()
        val now = Instant.parse("2026-03-02T10:00:00Z")
        // Only isLocked differs between the two feeds.
        fun feed(locked: Boolean) = WidgetFeed.build(
            isLocked = locked, isOnboarded = true, allowsWidgets = true, recoveredYears = 0.5, goalYears = 2.0,
            todayCigarettes = 3.0, hasLoggedToday = true, countdownReminderTime = null, now = now, zone = ZoneOffset.UTC,
        )
        WidgetFeed.write(dir, feed(locked = false))
        val ready = written(dir)
        assertEquals("ready", ready["state"])
        assertEquals(Format.cigarettes(3.0), ready["todayCount"])
        assertEquals(Format.LOGGED_TODAY, ready["todayState"])
        assertEquals("TODAY", ready["todayLabel"])
        // updatedAt is the given instant written in ISO form.
        assertEquals("2026-03-02T10:00:00Z", ready["updatedAt"])

        // The second write goes to the same file name and replaces the first.
        WidgetFeed.write(dir, feed(locked = true))
        val locked = written(dir)
        assertEquals("locked", locked["state"])
        assertEquals("The Long View is locked", locked["title"])
        // The locked feed leaves the hero value as an empty string.
        assertEquals("", locked["heroValue"])
    }
}
