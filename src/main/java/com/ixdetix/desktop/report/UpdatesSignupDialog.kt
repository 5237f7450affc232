/*
 * Shows a Compose dialog that collects an email address, checks it against
 * UpdatesClient.EMAIL_PATTERN and sends it with the default locale's language tag and a system
 * label. The request runs on the IO dispatcher, then the dialog switches to a confirmation view.
 * Four remembered states (email, sending, sent, complaint) drive both the buttons and the body.
 * The request function can be swapped for any lambda that returns true once sending has gone
 * ahead.
 */
package com.ixdetix.desktop.report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.format.i18n.t
import com.ixdetix.license.UpdatesClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.Locale

/**
 * Dialog that signs an email address up for updates from The Long View.
 *
 * The address, the current language tag and the operating system are sent; the address is
 * then confirmed through a link sent by email.
 */
@Composable
fun UpdatesSignupDialog(
    onDismiss: () -> Unit,
    /** Returns whether the sending of the email went ahead. */
    request: (email: String, language: String, system: String) -> Boolean = { e, l, s -> UpdatesClient.request(e, l, s) },
) {
    // Coroutines launched here are cancelled when the dialog leaves composition, so a pending send
    // is dropped if the dialog closes.
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var sent by remember { mutableStateOf(false) }
    // Null means no message is shown. A failed check or a failed request sets it, and each
    // accepted send clears it.
    var complaint by remember { mutableStateOf<String?>(null) }

    // Anything that is not Windows is reported as Linux.
    val system = if ((System.getProperty("os.name") ?: "").startsWith("Windows")) "windows" else "linux"

    // The address is checked before anything is sent, so a malformed address never reaches the
    // request function.
    fun send() {
        val address = email.trim()
        if (!UpdatesClient.EMAIL_PATTERN.matches(address)) {
            complaint = t("That email address does not look right. Correct the address and try again.")
            return
        }
        email = address
        // While this is true the Send button is disabled, so only one request is in flight at a
        // time.
        sending = true
        complaint = null
        scope.launch {
            // The request is a blocking call, so it runs off the UI thread and only its Boolean
            // result comes back.
            val ok = withContext(Dispatchers.IO) {
                request(address, Locale.getDefault().toLanguageTag(), system)
            }
            // On failure, sent stays false and the form remains, so the user can press Send again.
            // Sending is reset in both cases.
            if (ok) sent = true
            else complaint = t("Could not send. Check the internet connection and press Send again.")
            sending = false
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Theme.background,
        confirmButton = {
            if (sent) {
                // Once sent is true, Done replaces Send and Cancel is hidden, so this dismissal
                // records no Stats tap.
                PrimaryButton(t("Done"), onClick = onDismiss, tag = "done")
            } else {
                // The button is disabled for a blank or whitespace-only field and while a send is
                // running.
                PrimaryButton(
                    if (sending) t("Sending\u2026") else t("Send"),
                    onClick = ::send,
                    enabled = !sending && email.isNotBlank(),
                    tag = "send",
                )
            }
        },
        dismissButton = {
            if (!sent) TextButton(onClick = {
                Stats.tap("email_updates", "cancel"); onDismiss()
            }) { Text(t("Cancel")) }
        },
        title = { Text(t("Email updates")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (sent) {
                    Text(
                        t("Check your email"),
                        color = Theme.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        t("Open the link we sent to %1\$s to finish. The email can take a minute, and may land in spam.", email),
                        color = Theme.textSecondary, fontSize = 14.sp,
                    )
                    // Leaving the Column early keeps the form, hint and complaint out of the
                    // confirmation view.
                    return@Column
                }

                Text(
                    t("A tip, a story and what is new in The Long View. Every email has an unsubscribe link."),
                    color = Theme.textSecondary, fontSize = 14.sp,
                )

                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(t("Email address")) },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Theme.textPrimary,
                        unfocusedTextColor = Theme.textPrimary,
                        focusedContainerColor = Theme.cardBackground,
                        unfocusedContainerColor = Theme.cardBackground,
                        cursorColor = Theme.accent,
                        focusedBorderColor = Theme.accent,
                        unfocusedBorderColor = Theme.divider,
                    ),
                )
                Text(
                    t("We send one email to confirm your address."),
                    color = Theme.textSecondary, fontSize = 12.sp,
                )
                // The message appears only in the form view, below the hint.
                complaint?.let {
                    Text(it, color = Theme.textPrimary, fontSize = 12.sp)
                }
            }
        },
    )
}
