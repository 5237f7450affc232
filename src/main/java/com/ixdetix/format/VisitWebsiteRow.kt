/*
 * Trims the name before testing it and before inserting it, so "  The App " becomes "Visit The App
 * website". "Theory" still gets "the", because the test needs the trailing space.
 */
package com.ixdetix.format

import com.ixdetix.format.i18n.t

/** Title of the row that opens the app's website. A name that already starts with "the"
 *  gets no second one. */
object VisitWebsiteRow {
    fun title(appName: String): String =
        if (appName.trim().startsWith("the ", ignoreCase = true)) {
            t("Visit %1\$s website", appName.trim())
        } else {
            t("Visit the %1\$s website", appName.trim())
        }
}
