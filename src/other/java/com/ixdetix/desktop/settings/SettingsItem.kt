/*
 * Defines each Settings section once, pairing the tag of its row with an icon and deriving the
 * page heading from the entry. Declaration order is the order that entries and values() return, so
 * reordering the constants reorders the sections.
 */
package com.ixdetix.desktop.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.ui.graphics.vector.ImageVector
import com.ixdetix.format.i18n.t

/**
 * The sections on the Settings screen, in display order, each with the tag of its row and its icon.
 */
enum class SettingsItem(val tag: String, val icon: ImageVector) {
    /**
     * Most tags begin with open_, but SYNC and APP_LOCK do not, so a tag cannot be built from the
     * entry name.
     */
    YOU("open_you", Icons.Filled.Person),
    REASON_PHOTO("open_reason_photo", Icons.Filled.Image),
    PLAN("open_plan", Icons.Filled.AutoAwesome),
    REMINDERS("open_reminders", Icons.Filled.Notifications),
    MONEY_SAVED("open_money_saved", Icons.Filled.AttachMoney),
    SYNC("sync", Icons.Filled.Sync),
    BASELINE("open_baseline", Icons.Filled.Insights),
    APP_LOCK("app_lock_row", Icons.Filled.Lock),
    TEXT_SIZE("open_text_size", Icons.Filled.TextFields),
    EXPORT("open_export", Icons.Filled.FileDownload),
    HELP("open_help", Icons.Filled.HelpOutline);

    /** The title heading shown at the top of the section's page. */
    val pageTitle: String
        get() = when (this) {
            YOU -> t("You")
            REASON_PHOTO -> t("Reason photo")
            PLAN -> t("Plan")
            REMINDERS -> t("Reminders")
            MONEY_SAVED -> t("Money saved")
            SYNC -> t("Keep The Long View in sync across all your devices")
            BASELINE -> t("Your baseline")
            APP_LOCK -> t("App lock")
            // The TEXT_SIZE page is headed Display, not Text size.
            TEXT_SIZE -> t("Display")
            EXPORT -> t("Export your history")
            HELP -> t("Help and about")
        }
}
