/*
 * Builds the settings screen's developer, baseline, premium and subscription sections in Compose,
 * reading every value from the shared AppModel and writing changes back through its methods. The
 * developer section is shown only when a launch-time system property is set. The baseline dialog
 * keeps a local draft number and sends it to AppModel only on Save. The subscription flow needs a
 * session token and an account email. It asks the account server for a management link, opens that
 * link in the browser, and shows a status line when something goes wrong.
 */
package com.ixdetix.desktop.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.PremiumLink
import com.ixdetix.desktop.ServerUrl
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.EntitlementTier
import com.ixdetix.format.i18n.t
import com.ixdetix.license.AccountClient
import com.ixdetix.license.HttpAccountTransport
import com.ixdetix.license.ManageSubscriptionOutcome
import kotlinx.coroutines.launch

// Enabled by launching with -Dthelongview.developerTools=true.
private val developerToolsEnabled = System.getProperty("thelongview.developerTools") == "true"

/**
 * Developer tools — the dev-only app reset. Gated behind the
 * launch-time `-Dthelongview.developerTools=true` flag.
 */
@Composable
private fun DeveloperSection(appModel: AppModel) {
    // The flag is read once, when the file's top-level value is first initialised, so setting the
    // property after startup does not make this section appear.
    if (!developerToolsEnabled) return
    Card {
        Text("Developer", fontWeight = FontWeight.SemiBold)
        Text(
            "Developer-only tools for testing — not visible in release builds.",
            style = TextStyle(color = Theme.textSecondary, fontSize = 13.sp),
        )
        TextLinkButton(
            "Reset app data (developer)",
            { appModel.devResetApp() },
        )
    }
}

@Composable
private fun BaselineEditSheet(appModel: AppModel, onDismiss: () -> Unit) {
    // With no remember keys, the draft is seeded from the profile at first composition (15.0 when
    // there is no profile), and later profile changes do not reset it while the dialog is open.
    var value by remember { mutableDoubleStateOf(appModel.profile?.baselineCigarettesPerDay ?: 15.0) }
    val quickValues = listOf(5.0, 10.0, 15.0, 20.0, 30.0, 40.0)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(t("Baseline cigarettes per day"), color = Theme.text, fontWeight = FontWeight.SemiBold)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Only text that parses as a Double updates the draft, so typing "1a" or clearing
                // the field leaves the value unchanged and the field shows the last number that
                // parsed.
                TextField(
                    value = formatDpValue(value),
                    onValueChange = { raw -> raw.toDoubleOrNull()?.let { value = it } },
                    label = { Text(t("Cigarettes per day")) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A chip is marked selected by exact Double equality, so typing "20" parses to
                    // 20.0 and highlights the 20 chip, while 20.5 selects none.
                    quickValues.forEach { quick ->
                        FormChip(label = formatDpValue(quick), selected = value == quick) { value = quick }
                    }
                }
            }
        },
        confirmButton = {
            TextLinkButton(
                t("Save"),
                {
                    // A negative draft is silently not saved, yet the dialog still closes at the
                    // next step. Pack size and price are passed through from the current profile
                    // unchanged, and may be null.
                    if (value >= 0) {
                        appModel.updateDailyConsumption(
                            dailyConsumption = value,
                            cigarettesPerPack = appModel.profile?.cigarettesPerPack,
                            pricePerPackUsd = appModel.profile?.pricePerPackUsd,
                        )
                    }
                    onDismiss()
                },
            )
        },
        dismissButton = { TextLinkButton(t("Cancel"), onDismiss) },
        containerColor = Theme.background,
    )
}
@Composable
private fun PremiumSection(appModel: AppModel, onSeeFinish: () -> Unit) {
    // A user counts as free only when they have not graduated and their tier is not PREMIUM, so
    // graduated users never see the offer or the unlock link.
    val isFree = !appModel.hasGraduated && appModel.entitlementTier != EntitlementTier.PREMIUM
    if (isFree) {
        PremiumOfferCard(onSeePremium = { appModel.requestUpgrade() })
    }

    Card {
        Text("Finish", fontWeight = FontWeight.SemiBold)
        Text(
            "Wean down to a low daily intake and withdrawal fades to a faint echo. Completing the taper graduates you to your chosen freedom track.",
            style = TextStyle(color = Theme.textSecondary, fontSize = 13.sp),
        )
        // The unlock link and the link below it both call onSeeFinish, so for free users they lead
        // to the same place.
        if (isFree) {
            TextLinkButton("Unlock Finish (Premium)", onSeeFinish)
        }
        TextLinkButton(
            if (appModel.hasGraduated) {
                "Congratulations — you've finished. View your results."
            } else {
                "View levels"
            },
            onSeeFinish,
        )
        // These two links open fixed URLs directly and ignore whether the browser could be opened.
        TextLinkButton(
            "Cancel or manage subscription",
            { openInBrowser(PremiumLink.MANAGE_SUBSCRIPTION_URL) },
        )
        TextLinkButton(
            "Subscription and pricing details",
            { openInBrowser(PremiumLink.PRICING_URL) },
        )
    }
}

/**
 * The free-plan upgrade offer: a short value proposition and one clear call to action.
 */
@Composable
private fun PremiumOfferCard(onSeePremium: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = Theme.cardShape,
        color = Theme.accent,
        contentColor = Theme.onAccent,
    ) {
        Text(
            t("premium.upsell.cta"),
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().clickable(onClick = onSeePremium).padding(vertical = 12.dp),
        )
    }
}

@Composable
private fun ManageSubscription(appModel: AppModel) {
    val scope = rememberCoroutineScope()
    // The client is built once and captures ServerUrl.current as it was at first composition.
    val client = remember { AccountClient(HttpAccountTransport(), ServerUrl.current) }
    var status by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    TextLinkButton(
        if (busy) t("Opening…") else t("Manage or cancel subscription"),
        {
            // Without a token or an email the click does nothing at all and no status is shown.
            val token = appModel.sessionToken ?: return@TextLinkButton
            val email = appModel.accountEmail ?: return@TextLinkButton
            // Marking busy switches the label to "Opening…", and clearing status hides any message
            // from an earlier attempt.
            busy = true
            status = null
            scope.launch {
                val outcome = client.createManageSubscriptionSession(token, email, returnUrl = PremiumLink.MANAGE_SUBSCRIPTION_URL)
                // busy is reset before the outcome is examined, so the label returns to normal in
                // every branch.
                busy = false
                when (outcome) {
                    is ManageSubscriptionOutcome.Success -> {
                        // When no browser opens, the URL is shown as text so the user can open it
                        // by hand.
                        val ok = openInBrowser(outcome.url)
                        if (!ok) status = t("Open this link in your browser:") + " ${outcome.url}"
                    }
                    is ManageSubscriptionOutcome.SessionExpired ->
                        status = t("account.session_expired")
                    is ManageSubscriptionOutcome.NotAvailable ->
                        status = t("No active subscription to manage here — subscribe first, or contact support.")
                    // NotSignedIn is matched by equality, as a single object, while the other
                    // outcomes are matched by type.
                    ManageSubscriptionOutcome.NotSignedIn ->
                        status = t("Link this Mac first to manage your subscription.")
                    is ManageSubscriptionOutcome.Failed ->
                        status = outcome.message
                }
            }
        },
    )
    // The message appears under the button only while status is non-null.
    status?.let { Text(it, color = Theme.textSecondary, fontSize = 13.sp) }
}
