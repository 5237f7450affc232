/*
 * Holds the shared rows at the end of the settings list: a review row whose title, tag and action
 * come from DesktopReviewRow.current, a feedback row and a website row. Each row hands its click
 * to a remembered handler, so the handler is not rebuilt on every recomposition.
 */
package com.ixdetix.desktop.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Public
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixdetix.desktop.PremiumLink
import com.ixdetix.desktop.report.DesktopFeedbackRequest
import com.ixdetix.desktop.report.DesktopReports
import com.ixdetix.desktop.report.DesktopReviewRow
import com.ixdetix.format.i18n.t

internal object `ComposableSingletons$SettingsListKt` {
    /**
     * remember(review) rebuilds the handler only when the current review row changes, so a tap
     * always opens the row being shown, passing "settings" as the argument. Only this row sets
     * testable to true.
     */
    internal val `lambda$_513612671`: @Composable () -> Unit = {
        val review = DesktopReviewRow.current
        SettingsListRow(
            title = review.title,
            icon = null,
            testTag = review.tag,
            testable = true,
            onClick = remember(review) { { review.open("settings") } },
        )
    }

    /**
     * The click calls DesktopFeedbackRequest.request with no arguments, so this row has no state
     * of its own.
     */
    internal val `lambda$1993484803`: @Composable () -> Unit = {
        SettingsListRow(
            title = t("Send Alex Feedback"),
            icon = Icons.Filled.Email,
            testTag = "send_feedback",
            onClick = remember { { DesktopFeedbackRequest.request() } },
        )
    }

    /**
     * The title comes from DesktopReviewRow instead of t, and the click opens
     * DesktopReports.websiteUrl through PremiumLink.
     */
    internal val `lambda$1099549892`: @Composable () -> Unit = {
        SettingsListRow(
            title = DesktopReviewRow.visitWebsiteTitle(),
            icon = Icons.Filled.Public,
            testTag = "visit_website",
            onClick = remember { { PremiumLink.open(DesktopReports.websiteUrl) } },
        )
    }
}
