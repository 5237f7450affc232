/*
 * Shows a dialog that lists the account's passkeys, lets the user add one, and removes one after a
 * second confirmation dialog. Every operation asks currentSessionToken for a token first and stops
 * with the no-session text when it gets null. Otherwise it passes the AccountPasskeysOutcome it
 * receives to show, which either replaces the list or sets the problem text. The four remembered
 * values are shared by all paths: passkeys, isWorking, problem and confirming. isWorking brackets
 * each operation, and while it is true the spinner shows and Add is disabled.
 */
package com.ixdetix.desktop.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.LocalTapArea
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.ServerUrl
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t
import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountPasskey
import com.ixdetix.license.AccountPasskeysOutcome
import com.ixdetix.license.HttpAccountTransport
import com.ixdetix.license.passkeys
import com.ixdetix.license.removePasskey
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Takes the token as a suspend callback so that each operation fetches a fresh token right before
 * it calls the server. The default client is built inside a key-less remember, so it is created
 * once and survives recomposition unless the caller supplies one.
 */
@Composable
fun PasskeysScreen(
    // Yields null when this device has no usable session.
    currentSessionToken: suspend () -> String?,
    deviceLabel: String?,
    onDismiss: () -> Unit,
    client: AccountClient = remember { AccountClient(HttpAccountTransport(), ServerUrl.current) },
) {
    CompositionLocalProvider(LocalTapArea provides "account") {
        // Null until the first load answers; failures land in problem
        // as text and leave the list absent.
        var passkeys by remember { mutableStateOf<List<AccountPasskey>?>(null) }
        // Starts true so that the spinner shows and Add stays disabled during the first
        // composition, before the LaunchedEffect's load has begun.
        var isWorking by remember { mutableStateOf(true) }
        // Shown below the list when set. Add and remove clear it when they start; load does not.
        var problem by remember { mutableStateOf<String?>(null) }
        // The passkey awaiting confirmation before it is removed.
        var confirming by remember { mutableStateOf<AccountPasskey?>(null) }
        // The scope is bound to this composition, so add, remove and retry jobs still running are
        // cancelled when the dialog leaves the screen.
        val scope = rememberCoroutineScope()

        // Writes an account operation's answer onto the screen.
        fun show(outcome: AccountPasskeysOutcome) {
            // Only Loaded touches the list. Every failure keeps the list as it was, so an error
            // after a successful load appears as text under the still-visible rows. NeedsSignIn
            // reuses the text for a missing token.
            when (outcome) {
                is AccountPasskeysOutcome.Loaded -> {
                    passkeys = outcome.passkeys
                    problem = null
                }
                AccountPasskeysOutcome.NeedsSignIn -> problem = NO_SESSION
                is AccountPasskeysOutcome.Refused -> problem = outcome.message
                AccountPasskeysOutcome.Offline -> problem = OFFLINE
                AccountPasskeysOutcome.ServerUnavailable -> problem = UNAVAILABLE
            }
        }

        // Leaves passkeys null on every failure path, and that is the condition that brings up the
        // Try again link.
        suspend fun load() {
            isWorking = true
            val token = currentSessionToken()
            if (token == null) {
                problem = NO_SESSION
                isWorking = false
                return
            }
            // The network call runs on the IO dispatcher, while show and the state writes run back
            // on the caller's context after withContext returns.
            show(withContext(Dispatchers.IO) { client.passkeys(token) })
            isWorking = false
        }

        // The Unit key makes this run once per entry into composition, not on each recomposition.
        LaunchedEffect(Unit) {
            load()
        }

        AlertDialog(
            onDismissRequest = onDismiss,
            containerColor = Theme.background,
            title = { Text(t("Passkeys")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        t("Sign in with your screen lock. Your passkeys are saved in your password manager and work on your other devices too."),
                        fontSize = 13.sp,
                        color = Theme.textSecondary,
                    )

                    // While the list is null, the whole block is skipped. An empty loaded list
                    // renders an empty column but still enables Add.
                    passkeys?.let { list ->
                        Column(
                            Modifier
                                .heightIn(max = 300.dp)
                                .verticalScroll(rememberScrollState()),
                        ) {
                            list.forEachIndexed { index, passkey ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // weight(1f) gives the text column all remaining width, which
                                    // pins the Remove link to the row's right edge.
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            passkey.label ?: t("Passkey"),
                                            fontSize = 15.sp,
                                            fontWeight = FontWeight.Medium,
                                            color = Theme.textPrimary,
                                        )
                                        Text(
                                            t("Added %1\$s", added(passkey.createdAt)),
                                            fontSize = 12.sp,
                                            color = Theme.textSecondary,
                                        )
                                    }
                                    // Only records which passkey to remove. Nothing is sent until
                                    // the confirmation dialog's Remove is pressed.
                                    TextLinkButton(
                                        t("Remove"),
                                        { confirming = passkey },
                                        tag = "passkey_remove",
                                    )
                                }
                                // Draws dividers only between rows: with three passkeys, indices 0
                                // and 1 get one and index 2, the last, does not.
                                if (index != list.lastIndex) {
                                    HorizontalDivider(color = Theme.divider)
                                }
                            }
                        }
                    }

                    // Shown below the list rather than in its place, so the rows stay visible
                    // during add and remove.
                    if (isWorking) {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(color = Theme.accent)
                        }
                    }

                    problem?.let {
                        Text(it, fontSize = 13.sp, color = Theme.textSecondary)
                    }

                    // Requires a loaded list and no running operation, which also prevents a
                    // second add from starting while one is in flight.
                    PrimaryButton(
                        t("Add a passkey"),
                        enabled = !isWorking && passkeys != null,
                        tag = "passkey_add",
                    ) {
                        // Follows the same token check as load and remove. Unlike remove,
                        // registerPasskey is called without switching to the IO dispatcher here.
                        scope.launch {
                            isWorking = true
                            problem = null
                            val token = currentSessionToken()
                            if (token == null) {
                                problem = NO_SESSION
                                isWorking = false
                                return@launch
                            }
                            show(
                                registerPasskey(
                                    client = client,
                                    sessionToken = token,
                                    deviceLabel = deviceLabel,
                                ),
                            )
                            isWorking = false
                        }
                    }

                    // Offered only when the list never loaded.
                    if (passkeys == null && !isWorking) {
                        // Appears only when the list is still null and nothing is running, such as
                        // after a failed first load or a missing token. It disappears once a load
                        // succeeds.
                        TextLinkButton(
                            t("Try again"),
                            { scope.launch { load() } },
                            tag = "passkeys_try_again",
                        )
                    }
                }
            },
            confirmButton = {
                TextButton({ Stats.tap("account", "passkeys_done"); onDismiss() }) {
                    Text(t("Done"))
                }
            },
        )

        // A non-null confirming value opens this second dialog on top of the first one. Dismissing
        // it or pressing Cancel only clears the value.
        confirming?.let { passkey ->
            AlertDialog(
                onDismissRequest = { confirming = null },
                containerColor = Theme.background,
                title = { Text(t("Remove this passkey?")) },
                text = {
                    Text(
                        t("You will no longer be able to sign in with this passkey."),
                        fontSize = 13.sp,
                        color = Theme.textSecondary,
                    )
                },
                confirmButton = {
                    PrimaryButton(
                        t("Remove"),
                        tag = "passkey_remove_confirm",
                    ) {
                        // Cleared before the launch so the dialog closes at once. The lambda has
                        // already captured the passkey, so its id is still available to the job.
                        confirming = null
                        scope.launch {
                            isWorking = true
                            problem = null
                            val token = currentSessionToken()
                            if (token == null) {
                                problem = NO_SESSION
                                isWorking = false
                                return@launch
                            }
                            // A Loaded answer replaces the whole list with the server's new one,
                            // and any other answer keeps the old rows and shows a message.
                            show(withContext(Dispatchers.IO) { client.removePasskey(token, passkey.id) })
                            isWorking = false
                        }
                    }
                },
                dismissButton = {
                    TextLinkButton(
                        t("Cancel"),
                        { confirming = null },
                        tag = "passkey_remove_cancel",
                    )
                },
            )
        }
    }
}

/**
 * Written as a getter, so t runs on every read instead of once when the file initialises.
 */
private val NO_SESSION: String
    get() = t("We could not confirm this device. Try again in a moment.")

/**
 * The date only, in the local time zone.
 */
private fun added(createdAt: String): String =
    try {
        // Converting to the system zone can move the shown day away from the UTC date in the raw
        // value. If parsing throws, the fallback returns the first ten characters, or the whole
        // string when it is shorter, since take never throws.
        Instant.parse(createdAt)
            .atZone(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
    } catch (e: Exception) {
        // Falls back to the leading date part of the raw value.
        createdAt.take(10)
    }
