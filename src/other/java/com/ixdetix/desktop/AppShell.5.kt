/*
 * Holds the shell's small handlers and composables for cravings, update and existing-user offers,
 * start-at-login and sidebar accessibility. State lives in caller-owned MutableState holders and
 * in AppModel, and the handlers change them so recomposition shows the result. In the offer flow,
 * a chosen plan goes into buyingKind; then opening settings or refreshing premium clears
 * buyingKind and hides the offer.
 */
package com.ixdetix.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.ixdetix.desktop.update.UpdateOffer
import com.ixdetix.desktop.update.UpdateOfferDialog
import com.ixdetix.domain.CravingTrigger
import com.ixdetix.license.PlanKind

// ---- Craving helpers ----

private fun cravingResolved(
    appModel: AppModel,
    isShowingCraving: MutableState<Boolean>,
    beaten: Boolean,
    trigger: CravingTrigger,
) {
    // The craving view closes whether or not the craving was beaten, and only a beaten craving is
    // recorded with its trigger.
    isShowingCraving.value = false
    if (beaten) {
        appModel.recordCraving(trigger)
    }
}

@Composable
private fun UpdateOfferContent(updates: UpdateOffer) {
    UpdateOfferDialog(updates)
}

// ---- Existing-user offer ----

private fun existingOfferResolved(appModel: AppModel, taken: Boolean) {
    // A trial starts on both outcomes, and the event name gets taken or skipped appended, so taken
    // gives one_time_offer_taken.
    appModel.startTrial()
    Stats.track(
        "one_time_offer_" + if (taken) "taken" else "skipped",
        mapOf("audience" to "existing"),
    )
    appModel.setShowingExistingOffer(false)
}

private fun onExistingOfferPlanChosen(buyingKind: MutableState<PlanKind?>, kind: PlanKind) {
    Stats.track(
        "one_time_offer_taken",
        mapOf("audience" to "existing", "plan" to kind.toString()),
    )
    // A non-null plan here marks a purchase in progress, and the settings and refresh handlers
    // reset it to null.
    buyingKind.value = kind
}

private fun onOfferOpenSettings(
    appModel: AppModel,
    buyingKind: MutableState<PlanKind?>,
    isSettingsOpen: MutableState<Boolean>,
) {
    buyingKind.value = null
    appModel.setShowingExistingOffer(false)
    isSettingsOpen.value = true
}

private fun onOfferRefreshPremium(appModel: AppModel, buyingKind: MutableState<PlanKind?>) {
    buyingKind.value = null
    appModel.setShowingExistingOffer(false)
    appModel.refreshPremiumAfterPurchase()
}

// ---- Start at login ----

@Composable
private fun StartAtLoginButton(wanted: MutableState<Boolean>) {
    TextButton(
        onClick = {
            LoginItem.update(wanted.value)
        },
    ) {
        Text(
            text = startAtLoginCaption(),
            color = LocalPalette.current.MutedTertiary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

private fun onStartAtLoginChanged(wanted: MutableState<Boolean>, it: Boolean) {
    wanted.value = it
}

@Composable
private fun StartAtLoginRow(wanted: MutableState<Boolean>) {
    SwitchRow(
        startAtLoginCaption(),
        wanted.value,
        { onStartAtLoginChanged(wanted, it) },
        testTag = "card_start_at_login",
    )
}

// ---- Sidebar ----

private fun SemanticsPropertyReceiver.sidebarRowSemantics(label: String) {
    // Lets accessibility services announce the row by its label.
    contentDescription = label
}
