package com.ixdetix.desktop.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.photo.PhotoPicker
import com.ixdetix.domain.EntitlementTier
import com.ixdetix.license.AccountSignInOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun UsageSharingSection() {
    // Seeded from Stats once and then held locally, so the switch reflects a toggle at once
    // without re-reading Stats.
    var sharesUsageCounts by remember { mutableStateOf(Stats.isEnabled()) }
    Card {
        UsageSharingNote()
        Text(
            "Your data stays on your device. Turn this off to leave no trace of your counts.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSecondary.copy(alpha = 0.6f),
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Share anonymous usage counts", modifier = Modifier.weight(1f))
            Switch(
                checked = sharesUsageCounts,
                onCheckedChange = {
                    sharesUsageCounts = it
                    Stats.setEnabled(it)
                },
            )
        }
    }
}

/**
 * Picks a photo and normalizes it. The file dialog blocks, so it runs on the IO dispatcher;
 * the result is applied on the main thread.
 */
private fun pickPhoto(
    scope: CoroutineScope,
    errorText: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    appModel: AppModel,
) {
    // Clear any earlier error so it doesn't linger beside a new pick.
    errorText.value = null
    isLoading.value = true
    scope.launch(Dispatchers.IO) {
        val result = PhotoPicker.pickAndNormalize()
        // Back on Main to apply the result. Loading is cleared only after the result has been
        // applied.
        withContext(Dispatchers.Main) {
            applyPickedPhoto(result, appModel, errorText)
            isLoading.value = false
        }
    }
}

/**
 * Records the signed-in account, adopts its session and grants premium when it has access,
 * then refreshes the account state on [accountScope].
 */
private fun onAccountSignedIn(
    appModel: AppModel,
    accountScope: CoroutineScope,
    email: String,
    signedIn: AccountSignInOutcome.SignedIn,
) {
    appModel.rememberLinkedAccount(email)
    appModel.adoptAccountSession(signedIn)
    // Premium is granted locally right away when the outcome has access. Without access, the tier
    // is left as it is here and only the server refresh can change it.
    if (signedIn.hasAccess) appModel.applyPurchasedTier(EntitlementTier.PREMIUM)
    // The refreshes start only after the session is adopted. They run one after another:
    // entitlement first, then the experience session.
    accountScope.launch {
        appModel.refreshServerEntitlement()
        appModel.refreshExperienceSession()
    }
}
