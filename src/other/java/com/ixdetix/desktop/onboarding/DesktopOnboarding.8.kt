/*
 * Supplies small onboarding building blocks: a row for a single item, an uppercase group label,
 * and a helper that loads saved data into an OnboardingDraft. The composables only read colours
 * from Theme and hold no state. fillFromSaved overwrites the draft's fields from an AppModel, so
 * any edits made to the draft before the call are replaced.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.DesktopOs
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.PremiumFeature
import java.util.Locale

@Composable
fun LostLine(title: String, detail: String) {
    // Places a 20dp close icon tinted Theme.warm 10dp to the left of a column that stacks the
    // title above a smaller detail line.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // A null content description marks the icon as decorative, so accessibility services skip
        // it.
        Icon(
            Icons.Filled.Close,
            null,
            tint = Theme.warm,
            modifier = Modifier.size(20.dp),
        )
        Column {
            Text(title, color = Theme.textPrimary, fontSize = 14.sp)
            Text(detail, color = Theme.textSecondary, fontSize = 12.sp)
        }
    }
}

@Composable
private fun GroupLabel(text: String) {
    // Locale.ROOT keeps the uppercasing the same on every device locale.
    Text(
            text.uppercase(Locale.ROOT),
            modifier = Modifier.padding(top = 6.dp),
            color = Theme.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
    )
}

// ──────────────────────────────── premium ────────────────────────────────

/**
 * The [PremiumFeature] set offered on desktop: every feature, except app lock on Linux.
 */
private fun getDesktopFeatures(): List<PremiumFeature> =
    PremiumFeature.entries.filter { !(it == PremiumFeature.APP_LOCK && DesktopOs.isLinux) }


/** Copies the persisted [AppModel] into the draft. */
fun OnboardingDraft.fillFromSaved(appModel: AppModel) {
    // The profile fields are copied only when a profile exists; otherwise the draft keeps its
    // current values for them.
    appModel.profile?.let { p ->
        extras = p.extras
        age = p.currentAge
        sex = p.sex
        // Values below 1.0, negatives included, become 0; anything else is truncated, so 2.9 gives
        // 2.
        yearsSmoking =
            if (p.yearsSmoking < 1.0) 0 else p.yearsSmoking.toInt()
        cigarettesPerDay = p.baselineCigarettesPerDay
    }
    // The fields from here on are copied whether or not a profile exists.
    photoBytes = appModel.photoBytes
    // A missing caption becomes an empty string.
    reason = appModel.reasonCaption ?: ""
    pricePerPack = appModel.settings.pricePerPack
    currencyCode = appModel.currencyCode
    cigarettesPerPack = appModel.settings.cigarettesPerPack
    reminderTime = appModel.settings.dailyReminderTime
}
