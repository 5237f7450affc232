package com.ixdetix.desktop.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.SectionHeader
import com.ixdetix.desktop.SwitchRow
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.lock.AppLockSettings
import com.ixdetix.desktop.onboarding.DesktopOnboardingFlow
import com.ixdetix.desktop.onboarding.Replay
import com.ixdetix.format.i18n.t

// Card content of the small window section; `allowed` decides whether the toggle is usable.
@Composable
private fun ColumnScope.SmallWindowCard(appModel: AppModel, allowed: Boolean) {
    SectionHeader(t("Small window"))
    Text(
        t("A small window that stays on top of your other work, showing your forecast and today's check-in. This is the desktop version of the widget on your phone."),
        modifier = Modifier.padding(top = 4.dp, bottom = 14.dp),
        color = Theme.textSecondary,
        fontSize = 12.sp,
    )
    // When the feature is not allowed, flipping the switch opens the upgrade instead of changing
    // the setting, so the shown state stays whatever appModel.showsMiniWindow holds.
    SwitchRow(
        label = t("Show the small window"),
        checked = appModel.showsMiniWindow,
        onCheckedChange = {
            if (allowed) appModel.setShowsMiniWindow(it) else appModel.openUpgrade()
        },
        labelColor = if (allowed) Theme.textPrimary else Theme.textSecondary,
    )
    // Locked and unlocked states show different follow-up text, so exactly one of the two branches
    // renders.
    if (!allowed) {
        Text(
            t("Part of Premium, the same as the widget on your phone."),
            modifier = Modifier.padding(top = 10.dp),
            color = Theme.textSecondary,
            fontSize = 12.sp,
        )
        TextLinkButton(
            t("Check out Premium"),
            onClick = { appModel.requestUpgrade() },
            modifier = Modifier.padding(top = 4.dp),
        )
    } else {
        Text(
            t("Drag the small window anywhere, close it from its corner, or turn it off here."),
            modifier = Modifier.padding(top = 10.dp),
            color = Theme.textSecondary,
            fontSize = 12.sp,
        )
    }
}

// Card content of the app-lock disarmed notice; "Got it" clears the notice.
@Composable
private fun ColumnScope.AppLockDisarmedNoticeCard(message: String) {
    Text(
        message,
        color = Theme.textSecondary,
        fontSize = 13.sp,
    )
    TextLinkButton(
        t("Got it"),
        onClick = { AppLockSettings.clearDisarmedNotice() },
        modifier = Modifier.padding(top = 4.dp),
    )
}

/**
 * Only closes the sheet by clearing the caller-owned flag; nothing else is saved here.
 */
@Composable
private fun AppLockDoneButton(isAppLockOpen: MutableState<Boolean>) =
    PrimaryButton(
        t("Done"),
        onClick = {
          isAppLockOpen.value = false
        },
    )

@Composable
private fun AppLockSheet(appModel: AppModel) = AppLockSection(appModel)

/**
 * sizeIn sets only upper bounds, so the sheet can be smaller than 640 by 760 dp.
 */
@Composable
private fun WelcomeGuideSheet(appModel: AppModel, isWelcomeGuideOpen: MutableState<Boolean>) =
  Surface(modifier = Modifier.sizeIn(maxWidth = 640.dp, maxHeight = 760.dp), color = Theme.background) {
              // isPremium is a lambda, so premium status is read each time the flow asks rather
              // than fixed when this composes.
              DesktopOnboardingFlow(
                  isPremium = { appModel.isPremium() },
                  // Closing the replayed guide may lead straight to the upgrade offer.
                  replay = Replay(appModel) { checkOutPremium: Boolean ->
                      isWelcomeGuideOpen.value = false
                      // The guide is closed in both cases; the upgrade is requested only when the
                      // flag is true.
                      if (checkOutPremium) appModel.requestUpgrade()
                  },
                  onFinished = {},
              )
          }
