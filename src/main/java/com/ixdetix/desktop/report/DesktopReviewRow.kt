/*
 * Decides which review row the desktop shows and what a tap on it does. choose() picks STORE only
 * when all three of its conditions hold, and current feeds it the running OS and install type.
 * open() either launches the Store review through DesktopReports or hands the tap's source to
 * ReviewPageRequest.
 */
package com.ixdetix.desktop.report

import com.ixdetix.desktop.DesktopOs
import com.ixdetix.desktop.Stats
import com.ixdetix.format.VisitWebsiteRow
import com.ixdetix.format.i18n.t

/**
 * The review row on desktop: a Microsoft Store review or the website's review page.
 */
enum class DesktopReviewRow {
    /** The Microsoft Store review (Microsoft Store installs). */
    STORE,

    /** The website's review page. */
    WEBSITE,
    ;

    /** The button label: "Please leave a Microsoft Store Review" or "Please leave a review on The Long View website". */
    val title: String
        get() = "⭐ " + t(if (this == STORE) "Please leave a Microsoft Store Review" else "Please leave a review on The Long View website")

    /**
     * The tag for the tap: Store `rate`, or website `review_website`.
     */
    val tag: String
        get() = if (this == STORE) "rate" else "review_website"

    /**
     * Act on a tap. The Store row opens the Microsoft Store review; the website row requests the review page
     * (see [ReviewPageRequest]).
     */
    fun open(source: String) {
        // The source is passed on only for the website row; the Store review ignores it.
        if (this == STORE) DesktopReports.openStoreReview() else ReviewPageRequest.request(source)
    }

    /**
     * Example: choose(true, true) gives STORE. choose(true, false), choose(false, true), or any
     * call with storeRowEnabled false, gives WEBSITE.
     */
    companion object {
        /** The title of the website row. */
        fun visitWebsiteTitle(): String = VisitWebsiteRow.title(t("The Long View"))

        /** Default for whether the store row may be shown. */
        const val STORE_BUILD_SHOWS_STORE_ROW = true

        /**
         * The row for an install. Only a Microsoft Store install on Windows shows the store row, and only when
         * [storeRowEnabled] is set.
         */
        fun choose(isWindows: Boolean, isStoreInstall: Boolean, storeRowEnabled: Boolean = STORE_BUILD_SHOWS_STORE_ROW): DesktopReviewRow =
            if (storeRowEnabled && isWindows && isStoreInstall) STORE else WEBSITE

        /** The row for the running install. */
        val current: DesktopReviewRow get() = choose(DesktopOs.isWindows, Stats.isMicrosoftStoreInstall)
    }
}
