package com.ixdetix.desktop.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.account.AccountSection
import com.ixdetix.desktop.sync.SyncSection
import com.ixdetix.desktop.today.MilestoneStyleSettingsCard
import com.ixdetix.desktop.update.UpdateOffer
import com.ixdetix.desktop.update.UpdateSection
import com.ixdetix.domain.EntitlementTier
import com.ixdetix.format.i18n.t
import com.ixdetix.license.AccountSignInOutcome
import kotlinx.coroutines.CoroutineScope

@Composable
private fun BoxWithConstraintsScope.SettingsContent(
    appModel: AppModel,
    onSeeFinish: () -> Unit,
    accountScope: CoroutineScope,
    updates: UpdateOffer,
    isDevicesOpen: MutableState<Boolean>,
    isPasskeysOpen: MutableState<Boolean>,
    isBaselineEditOpen: MutableState<Boolean>,
    isCountryPickerOpen: MutableState<Boolean>,
) {
    // On a wide window the page splits into two columns. Below the breakpoint it stays
    // a single column.
    val isWide = maxWidth >= Theme.wideWindowBreakpoint
    val scrollState = rememberScrollState()
    // The scroll state is saveable and can come back at an earlier offset; this effect runs once
    // each time the page enters composition and puts it back at the top.
    LaunchedEffect(Unit) {
        scrollState.scrollTo(0)
    }
    // Graduated users count as premium here, and this one flag drives both the account connection
    // and the passkey row.
    val isPremium = appModel.entitlementTier == EntitlementTier.PREMIUM || appModel.hasGraduated
    val linkedAccountEmail = appModel.linkedAccountEmail
    // The fingerprint is computed only when the section calls this, not on every recomposition,
    // and the lambda keeps one identity per model.
    val deviceFingerprint = remember(appModel) { { appModel.deviceFingerprint() } }
    // System.getProperty returns null if the property is unset.
    val osVersion = System.getProperty("os.name")
    // Keyed on the model and scope, so a new model or scope gives a callback that uses it.
    val onSignIn = remember(appModel, accountScope) {
        { email: String, outcome: AccountSignInOutcome.SignedIn ->
            onAccountSignedIn(appModel, accountScope, email, outcome)
        }
    }
    // This is remembered without keys, so it keeps writing to the state object passed on first
    // composition; callers must keep passing the same one.
    val onManageDevices = remember { { isDevicesOpen.value = true } }
    val onManagePasskeys = remember { { isPasskeysOpen.value = true } }
    val onSignOut = remember(appModel) { { appModel.signOutOfAccount() } }
    // The declared suspend type lets this lambda be run from the section's own coroutine.
    val onRefresh: suspend () -> Unit = remember(appModel) { { appModel.refreshSubscriptionState() } }
    val onEdit = remember { { isBaselineEditOpen.value = true } }
    val onOpenCountryPicker = remember { { isCountryPickerOpen.value = true } }
    Column(
        modifier = Modifier
            .verticalScroll(scrollState)
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Text(
            t("Settings"),
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            color = Theme.textPrimary,
        )

        // Both branches list the same sections, so a new section must be added to each. The order
        // differs: baseline sits in the left column when wide, but after text size when narrow.
        if (isWide) {
            // Each column has weight 1, so the two columns always split the width evenly whatever
            // their content.
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                // The left column: subscription first, then the account, sync and reminders.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    PremiumSection(
                        appModel = appModel,
                        onSeeFinish = onSeeFinish,
                    )
                    AccountSection(
                        isAccountConnected = isPremium,
                        linkedEmail = linkedAccountEmail,
                        deviceFingerprint = deviceFingerprint,
                        osVersion = osVersion,
                        onSignIn = onSignIn,
                        onManageDevices = onManageDevices,
                        onManagePasskeys = onManagePasskeys,
                        showPasskeyRow = isPremium,
                        onSignOut = onSignOut,
                        onRefresh = onRefresh,
                        onEdit = onSignOut,
                    )
                    SyncSection(appModel = appModel)
                    RemindersSection(appModel = appModel)
                    BaselineSection(
                        appModel = appModel,
                        onEdit = onEdit,
                        onOpenCountryPicker = onOpenCountryPicker,
                    )
                }

                // The right column: the format and the display choices.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    MoneySection(appModel = appModel)
                    AlsoCountSection(appModel = appModel)
                    ExportSection(appModel = appModel)
                    SmallWindowSection(appModel = appModel)
                    AppLockDisarmedNotice()
                    TextSizeSection()
                    MilestoneStyleSettingsCard()
                    PhotoSection(appModel = appModel)
                    AppRows(appModel = appModel)
                    UpdateSection(updates = updates)
                    DeveloperSection(appModel = appModel)
                    UsageSharingSection()
                }
            }
        } else {
            PremiumSection(
                appModel = appModel,
                onSeeFinish = onSeeFinish,
            )
            AccountSection(
                isAccountConnected = isPremium,
                linkedEmail = linkedAccountEmail,
                deviceFingerprint = deviceFingerprint,
                osVersion = osVersion,
                onSignIn = onSignIn,
                onManageDevices = onManageDevices,
                onManagePasskeys = onManagePasskeys,
                showPasskeyRow = isPremium,
                onSignOut = onSignOut,
                onRefresh = onRefresh,
                onEdit = onSignOut,
            )
            SyncSection(appModel = appModel)
            RemindersSection(appModel = appModel)
            MoneySection(appModel = appModel)
            AlsoCountSection(appModel = appModel)
            ExportSection(appModel = appModel)
            SmallWindowSection(appModel = appModel)
            AppLockDisarmedNotice()
            TextSizeSection()
            BaselineSection(
                appModel = appModel,
                onEdit = onEdit,
                onOpenCountryPicker = onOpenCountryPicker,
            )
            PhotoSection(appModel = appModel)
            AppRows(appModel = appModel)
            UpdateSection(updates = updates)
            DeveloperSection(appModel = appModel)
            UsageSharingSection()
        }
    }
}
