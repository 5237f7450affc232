/*
 * Supplies the tray menu's help rows as tag and label pairs, with labels translated through t each
 * time rows is called.
 */
package com.ixdetix.desktop.report

import com.ixdetix.format.i18n.t

/**
 * The ordered help rows of the tray menu: the review row (its tag and title), Share, Send feedback,
 * and the Visit-website link.
 */
object TrayHelpRows {
    data class Row(val tag: String, val label: String)

    /**
     * Only the first row depends on review, so passing another DesktopReviewRow swaps just its tag
     * and title.
     */
    fun rows(review: DesktopReviewRow = DesktopReviewRow.current): List<Row> = listOf(
        Row(review.tag, review.title),
        Row("share", t("Share The Long View")),
        Row("send_feedback", t("Send Sam Feedback")),
        Row("visit_website", DesktopReviewRow.visitWebsiteTitle()),
    )
}
