/*
 * Builds the sample widget face and decides how its "today" line is worded. The English wording
 * and other languages' wording differ once a day is logged.
 */
package com.ixdetix.desktop.onboarding

import com.ixdetix.format.i18n.L10n
import com.ixdetix.format.i18n.p
import com.ixdetix.format.i18n.t

/** Values shown on a widget face. */
internal data class WidgetFaceData(
    val value: String,
    val unit: String,
    val detail: String,
    val today: String,
    val label: String? = null,
    val logged: Boolean = false,
) {
    /**
     * True unless a day is logged outside English, because that wording already carries its own
     * "Today:" prefix in todayLine.
     */
    fun hasSeparateTodayHeading(): Boolean =
        !logged || L10n.language == "en"

    fun todayLine(): String =
        if (!logged) today
        else if (L10n.language == "en") "$today, logged"
        else t("Today: %1\$s, logged.", today)

    companion object {
        val sample: WidgetFaceData
            get() {
                // If the plural text begins with the count text, the count becomes value and the
                // remainder becomes unit, so "11 days" gives "11" and " days" with the leading
                // space kept. Otherwise the whole phrase is value and unit is empty.
                val days = L10n.count(11)
                val singleNoun = p("%1\$d days", 11)
                val split = singleNoun.startsWith(days)
                return WidgetFaceData(
                    value = if (split) days else singleNoun,
                    unit = if (split) singleNoun.removePrefix(days) else "",
                    detail = "${p("%1\$d hrs", 21)} ${p("%1\$d min", 42)}",
                    today = p("%1\$d cigarettes", 2),
                    logged = true,
                )
            }
    }
}
