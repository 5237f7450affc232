/*
 * Shows the account's signed-in devices in a dialog and lets the user remove one after confirming.
 * DevicesScreen keeps all screen state in remembered Compose state, loads the list once on the IO
 * dispatcher, and renders one branch: loading, problem, empty or list. A row's Remove sets
 * confirming, which shows RemoveDeviceDialog; confirming there calls removeDevice, which marks the
 * row busy and replaces the list from the server's reply. Removing the current device signs out
 * and closes the screen instead of updating the list.
 */
package com.ixdetix.desktop.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.LocalTapArea
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.ServerUrl
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.format.Format
import com.ixdetix.format.i18n.p
import com.ixdetix.format.i18n.t
import com.ixdetix.license.AccountClient
import com.ixdetix.license.AccountDevice
import com.ixdetix.license.AccountDeviceRemovalOutcome
import com.ixdetix.license.AccountDevicesOutcome
import com.ixdetix.license.HttpAccountTransport

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The default client is built inside remember, so recompositions reuse one AccountClient instead
 * of creating a new one each time.
 */
@Composable
fun DevicesScreen(
    currentSessionToken: suspend () -> String?,
    onSignedOut: () -> Unit,
    onDismiss: () -> Unit,
    client: AccountClient = remember { AccountClient(HttpAccountTransport(), ServerUrl.current) },
) {
    // Everything composed inside this block, including both dialogs and every row, reads
    // LocalTapArea as "account".
    CompositionLocalProvider(LocalTapArea provides "account") {
        var devices by remember { mutableStateOf<List<AccountDevice>?>(null) }
        // Starts at 10 so the header has a number before the first load finishes; a successful
        // load or removal replaces it with the server's limit.
        var limit by remember { mutableStateOf(10) }
        var isLoading by remember { mutableStateOf(true) }
        // Load failures go here and replace the whole list area; removal failures go to notice
        // instead, which shows below the list and leaves it visible.
        var problem by remember { mutableStateOf<String?>(null) }
        var notice by remember { mutableStateOf<String?>(null) }
        // A non-null value shows RemoveDeviceDialog for that device; null hides it.
        var confirming by remember { mutableStateOf<AccountDevice?>(null) }
        // Holds a single id, so only the most recently started removal shows a spinner.
        var removingId by remember { mutableStateOf<String?>(null) }
        val scope = rememberCoroutineScope()

        // Clears problem and notice before each load so stale messages never sit beside fresh
        // data. On failure outcomes devices keeps its earlier value, but the problem branch
        // renders first, so that value stays hidden.
        suspend fun loadDevices() {
            isLoading = true
            problem = null
            notice = null

            val token = currentSessionToken()
            if (token == null) {
                problem = NEEDS_SIGN_IN
                isLoading = false
                return
            }

            // Only the network call runs on Dispatchers.IO; the state writes after withContext
            // return to the composition's coroutine scope.
            when (val outcome = withContext(Dispatchers.IO) { client.devices(token) }) {
                is AccountDevicesOutcome.Loaded -> {
                    devices = outcome.devices
                    limit = outcome.limit
                }
                AccountDevicesOutcome.NeedsSignIn -> problem = NEEDS_SIGN_IN
                AccountDevicesOutcome.Offline -> problem = OFFLINE
                AccountDevicesOutcome.ServerUnavailable -> problem = UNAVAILABLE
            }
            // Reached by every outcome branch; the null-token path clears isLoading itself because
            // it returns early.
            isLoading = false
        }

        // Keyed on Unit, so the load runs once each time the screen enters composition; nothing
        // else shown calls loadDevices.
        LaunchedEffect(Unit) { loadDevices() }

        // Clears confirming and sets removingId before launching, so the confirmation dialog
        // closes and the row spinner appears on the next frame, before the token is fetched.
        fun removeDevice(device: AccountDevice) {
            confirming = null
            removingId = device.id
            scope.launch {
                notice = null
                val token = currentSessionToken()
                if (token == null) {
                    notice = NEEDS_SIGN_IN
                    if (removingId == device.id) removingId = null
                    return@launch
                }

                when (val outcome = withContext(Dispatchers.IO) { client.removeDevice(token, device.id) }) {
                    is AccountDeviceRemovalOutcome.Removed -> {
                        // Once the current device is removed, its session is gone, so the screen
                        // signs out and dismisses instead of showing the new list. removingId is
                        // left set because the screen closes.
                        if (device.isCurrent) {
                            onSignedOut()
                            onDismiss()
                        } else {
                            devices = outcome.devices
                            limit = outcome.limit
                            if (removingId == device.id) removingId = null
                        }
                    }
                    // The device is already gone on the server, so it is dropped locally by id and
                    // limit is unchanged. If devices was still null it stays null.
                    AccountDeviceRemovalOutcome.NotFound -> {
                        devices = devices?.filterNot { it.id == device.id }
                        if (removingId == device.id) removingId = null
                    }
                    is AccountDeviceRemovalOutcome.Refused -> {
                        // The server's refusal message is shown as given, without translation.
                        notice = outcome.message
                        if (removingId == device.id) removingId = null
                    }
                    // Each failure branch clears removingId while it still holds this device, so
                    // the row's Remove button returns and the user can retry.
                    AccountDeviceRemovalOutcome.NeedsSignIn -> {
                        notice = NEEDS_SIGN_IN
                        if (removingId == device.id) removingId = null
                    }
                    AccountDeviceRemovalOutcome.Offline -> {
                        notice = OFFLINE
                        if (removingId == device.id) removingId = null
                    }
                    AccountDeviceRemovalOutcome.ServerUnavailable -> {
                        notice = UNAVAILABLE
                        if (removingId == device.id) removingId = null
                    }
                }
            }
        }

        AlertDialog(
            onDismissRequest = onDismiss,
            containerColor = Theme.background,
            confirmButton = {
                TextButton(onClick = {
                    Stats.tap("account", "devices_done")
                    onDismiss()
                }) { Text(t("Done")) }
            },
            title = { Text(t("Your devices")) },
            text = {
                Column {
                    // Shows the current limit, e.g. 10 before the first load completes.
                    Text(
                        p("Your account works on up to %1\$d devices.", limit),
                        fontSize = 13.sp,
                        color = Theme.textSecondary,
                    )
                    Spacer(Modifier.height(16.dp))
                    // Order matters: loading wins over everything, and a problem hides even a list
                    // loaded earlier.
                    when {
                        isLoading -> {
                            Box(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                CircularProgressIndicator(color = Theme.accent)
                            }
                        }
                        problem != null -> {
                            // orEmpty is needed because problem is a delegated var, so the null
                            // check above does not smart-cast it.
                            Text(problem.orEmpty(), fontSize = 13.sp, color = Theme.textSecondary)
                        }
                        // Covers both a list that never loaded (null) and an empty list from the
                        // server.
                        devices.orEmpty().isEmpty() -> {
                            Text(t("No devices yet."), fontSize = 13.sp, color = Theme.textSecondary)
                        }
                        else -> {
                            // Caps the list at 360dp; longer lists scroll inside the dialog.
                            Column(
                                modifier = Modifier
                                    .heightIn(max = 360.dp)
                                    .verticalScroll(rememberScrollState()),
                            ) {
                                // Remove only opens the confirmation; the request starts from
                                // RemoveDeviceDialog's confirm button.
                                devices.orEmpty().forEachIndexed { index, device ->
                                    DeviceRow(
                                        device = device,
                                        isBusy = removingId == device.id,
                                        onRemove = { confirming = device },
                                    )
                                    // Draws dividers only between rows: with three devices, rows
                                    // at index 0 and 1 get one and index 2 does not.
                                    if (index != devices.orEmpty().lastIndex) {
                                        HorizontalDivider(color = Theme.divider)
                                    }
                                }
                            }
                        }
                    }
                    // Shown below whichever branch rendered, so removal messages appear even over
                    // a loaded list.
                    notice?.let {
                        Spacer(Modifier.height(12.dp))
                        Text(it, fontSize = 13.sp, color = Theme.textSecondary)
                    }
                }
            },
        )

        // Composed after the main dialog, so the confirmation is shown on top of it.
        confirming?.let { device ->
            RemoveDeviceDialog(
                device = device,
                onConfirm = { removeDevice(device) },
                onDismiss = { confirming = null },
            )
        }
    }
}

/**
 * One device line: name, a chip for the current device, a last-seen line, and either a Remove link
 * or a spinner.
 */
@Composable
private fun DeviceRow(
    device: AccountDevice,
    isBusy: Boolean,
    onRemove: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The fixed 300dp text column plus SpaceBetween keeps the Remove link or spinner pinned to
        // the right edge.
        Column(modifier = Modifier.width(300.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    device.label ?: t("Unnamed device"),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    color = Theme.textPrimary,
                )
                if (device.isCurrent) {
                    CurrentDeviceChip()
                }
            }
            // The current device shows "Active now" instead of its last-seen time, since it is the
            // one in use.
            Text(
                if (device.isCurrent) t("Active now") else Format.relativeTime(device.lastSeenAt),
                fontSize = 12.sp,
                color = Theme.textSecondary,
            )
        }
        // While this device's removal is in progress, the spinner replaces the link, so the same
        // row cannot start a second removal.
        if (isBusy) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Theme.accent,
            )
        } else {
            TextLinkButton(t("Remove"), onClick = onRemove, tag = "device_remove")
        }
    }
}

/**
 * A rounded pill marking the device in use, drawn on a 12% alpha tint of the accent colour.
 */
@Composable
private fun CurrentDeviceChip() {
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(Theme.accent.copy(alpha = 0.12f))
            .padding(horizontal = 10.dp, vertical = 3.dp),
    ) {
        Text(
            t("This device"),
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            color = Theme.accentInk,
        )
    }
}

/**
 * Asks for confirmation before removal; onConfirm and onDismiss are supplied by DevicesScreen.
 */
@Composable
private fun RemoveDeviceDialog(
    device: AccountDevice,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Theme.background,
        confirmButton = {
            PrimaryButton(t("Remove"), onClick = onConfirm, tag = "device_remove_confirm")
        },
        dismissButton = {
            TextLinkButton(t("Cancel"), onClick = onDismiss, tag = "device_remove_cancel")
        },
        title = { Text(t("Remove this device?")) },
        text = {
            Text(
                if (device.isCurrent) {
                    // Warns that removing the current device signs the user out here, which
                    // matches the Removed branch in removeDevice.
                    t("This is the device you’re using right now. Removing this device will sign you out here.")
                } else {
                    // Puts the device's label into the message when it has one; otherwise uses a
                    // generic sentence.
                    device.label?.let { t("%1\$s will no longer be signed in on this account.", it) }
                        ?: t("This device will no longer be signed in on this account.")
                },
                fontSize = 13.sp,
                color = Theme.textSecondary,
            )
        },
    )
}

/**
 * Declared as getters, so t runs on every read instead of once when the file is initialised.
 */
private val NEEDS_SIGN_IN get() = t("Sign in again to see your devices.")
