package com.ixdetix.domain

import kotlin.math.floor
import kotlin.math.max

/** The trial lasts at least [LENGTH_DAYS] full days and ends at 17:00 local time
 *  on the day those days run out; the ends-today notice is due at 09:00 that day. */
object ReverseTrial {
    /** Length of the reverse trial in days. */
    const val LENGTH_DAYS = 3
    private const val DAY = 86_400.0

    private fun endDayStart(started: Double, utcOffset: Double): Double {
        // Adding the offset moves to local time, so floor lands on local midnight of the end day;
        // subtracting it returns to UTC. Example: started 0, offset 0 gives 259,200.
        val thirdLocalDay = floor((started + LENGTH_DAYS * DAY + utcOffset) / DAY) * DAY
        return thirdLocalDay - utcOffset
    }

    fun endsTodayNoticeTime(started: Double, utcOffset: Double = 0.0): Double =
        endDayStart(started, utcOffset) + 9 * 3_600

    fun endTime(started: Double, utcOffset: Double = 0.0): Double =
        max(started + LENGTH_DAYS * DAY, endDayStart(started, utcOffset) + 17 * 3_600)

    fun isActive(started: Double?, now: Double, utcOffset: Double = 0.0): Boolean =
        started != null && now >= started && now < endTime(started, utcOffset)

    enum class Notice { NONE, ENDS_TODAY, ENDED }

    fun notice(
        started: Double?,
        now: Double,
        endsTodayShown: Boolean,
        endedShown: Boolean,
        utcOffset: Double = 0.0,
    ): Notice {
        if (started == null || now < started) return Notice.NONE
        // Checked before the ends-today notice, so a user who missed that notice sees only ENDED.
        if (now >= endTime(started, utcOffset)) {
            return if (endedShown) Notice.NONE else Notice.ENDED
        }
        if (now >= endsTodayNoticeTime(started, utcOffset)) {
            return if (endsTodayShown) Notice.NONE else Notice.ENDS_TODAY
        }
        return Notice.NONE
    }
}
