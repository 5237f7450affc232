package com.ixdetix.desktop.report

import com.ixdetix.format.i18n.t

/** The two things a user can report from here. */
enum class ReportKind(
    val dialogTitle: String,
    val prompt: String,
    val wireKind: String,
) {
    /**
     * wireKind is the sent value, so BUG goes out as "problem". Titles are translated once, when
     * the enum loads.
     */
    BUG(
        t("Report a bug"),
        t("What went wrong?"),
        "problem",
    ),
    FEATURE(
        t("Request a feature"),
        t("What would you like the app to do?"),
        "feature",
    ),
}
