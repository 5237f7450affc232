/*
 * Renders the email part of an onboarding step that sends an install link: an email field, a send
 * button and a one-line outcome slot beneath them. All three read one shared
 * MutableState<InstallLinkState>. Typing goes to the controller's onEmailChanged, focus changes go
 * to onEmailFocusChanged, and clicks pass scope, state and controller to sendInstallLink. The
 * outcome slot then picks its text from flags on that same state, so whatever code updates the
 * state decides what appears.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.Theme
import com.ixdetix.format.InstallLinkCopy
import com.ixdetix.license.InstallLinkController
import kotlinx.coroutines.CoroutineScope

/** The email field, the send button and the outcome line under them. */
@Composable
private fun InstallLinkFields(
    controller: InstallLinkController,
    scope: CoroutineScope,
    state: androidx.compose.runtime.MutableState<InstallLinkState>,
    appName: String,
) {
    // The change handler is remembered per controller, so recomposition keeps one bound reference
    // until a different controller is passed. The sent tag shows as the trailing icon only while
    // showsSentTag is true.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The email field feeds the controller's `onEmailChanged`; its chrome is token-coloured.
        OutlinedTextField(
            value = state.value.email,
            onValueChange = remember(controller) { controller::onEmailChanged },
            singleLine = true,
            trailingIcon = if (state.value.showsSentTag) ({ SentTag() }) else null,
            placeholder = { EmailPlaceholder() },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            shape = RoundedCornerShape(14.dp),
            modifier = Modifier
                .fillMaxWidth()
                .height(58.dp)
                .onFocusChanged { onEmailFocusChanged(controller, it) },
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Theme.accent,
                unfocusedBorderColor = Theme.divider,
                focusedContainerColor = Theme.cardBackground,
                unfocusedContainerColor = Theme.cardBackground,
                focusedTextColor = Theme.textPrimary,
                unfocusedTextColor = Theme.textPrimary,
                cursorColor = Theme.accent,
            ),
        )
        // sendIsDull changes only the container colour, to the accent at 35% alpha; it does not
        // disable the button, so every click still reaches sendInstallLink.
        Button(
            onClick = { sendInstallLink(scope, state, controller) },
            modifier = Modifier.fillMaxWidth(),
            shape = Theme.controlShape,
            colors = ButtonDefaults.buttonColors(
                // A dimmed accent while sending is not yet useful.
                containerColor = if (state.value.sendIsDull) Theme.accent.copy(alpha = 0.35f) else Theme.accent,
                contentColor = Theme.onAccent,
            ),
            contentPadding = PaddingValues(vertical = 16.dp),
        ) {
            // The label takes the same state, so it recomposes along with the field and the
            // outcome line.
            SendLabel(state)
        }
        // The thanks / failure / invalid line sits under the button.
        SentOutcomeLine(state, appName)
    }
}

/**
 * The one-line outcome slot under the button: the thanks line, the failure line, the
 * invalid-email line, or a blank reservation.
 */
@Composable
private fun SentOutcomeLine(state: androidx.compose.runtime.MutableState<InstallLinkState>, appName: String) {
    // The minimum height of 36dp keeps the slot's space even when no line is shown, so the column
    // does not jump when an outcome appears or clears.
    Box(
        modifier = Modifier.fillMaxWidth().heightIn(min = 36.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        val line: String?
        when {
            state.value.showsThanks -> {
                // Spaces inside the app name become non-breaking so the name never wraps
                // across lines.
                line = InstallLinkCopy.thanks(appName)
                    .replace(appName, appName.replace(' ', '\u00a0'))
            }
            state.value.showsFailure -> {
                line = InstallLinkCopy.failed()
            }
            // The invalid-email line shows only when neither thanks nor failure is active.
            state.value.invalidShown -> {
                line = InstallLinkCopy.invalid()
            }
            else -> {
                // Null draws nothing but keeps the reserved height.
                line = null
            }
        }
        if (line != null) {
            // Only the thanks line uses the accent colour; the failure and invalid lines use the
            // secondary text colour.
            Text(
                text = line,
                color = if (state.value.showsThanks) Theme.accent else Theme.textSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                lineHeight = 17.sp,
            )
        }
    }
}
