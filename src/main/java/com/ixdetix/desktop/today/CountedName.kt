package com.ixdetix.desktop.today

import com.ixdetix.domain.Habit
import com.ixdetix.format.i18n.p

/**
 * A habit's name rendered with a count, using the same counting rule as the
 * day-log sheets.
 */
object CountedName {
    /**
     * Delegates to counted, so the wording for n matches every other use of counted.
     */
    fun Habit.countedText(n: Int): String = counted(n)

    // The count with the habit's plural noun, e.g. "3 pouches".
    private fun Habit.counted(n: Int): String =
        when (this) {
            Habit.CIGARETTES -> p("%1\$d cigarettes", n)
            Habit.POUCHES -> p("%1\$d pouches", n)
            Habit.VAPES -> p("%1\$d vapes", n)
        }
}
