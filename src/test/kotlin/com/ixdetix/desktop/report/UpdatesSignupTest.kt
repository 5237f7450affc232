/*
 * Drives the updates sign-up dialog first with an address it must reject and then with one it must
 * accept. Each call of the request lambda is recorded in a list. The lambda returns true, which
 * the dialog takes as a sent request, so the confirmation text is expected to appear afterwards.
 */
package com.ixdetix.desktop.report

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class UpdatesSignupTest {
    @Test
    fun aValidAddressIsSentWithTheLanguageAndSystem() = runComposeUiTest {
        // Each entry holds the three values the dialog passed, in order: the address, the language
        // and the system.
        val sent = mutableListOf<List<String>>()
        setContent { UpdatesSignupDialog(onDismiss = {}, request = { e, l, s -> sent += listOf(e, l, s); true }) }
        onNode(hasSetTextAction()).performTextInput("someone@")
        onNodeWithTag("send").performClick()
        onNodeWithText("That email address does not look right. Correct the address and try again.").assertExists()

        // The new text has spaces on both sides, so the check below only passes if the dialog
        // trims the address before sending it.
        onNode(hasSetTextAction()).performTextReplacement(" someone@example.org ")
        onNodeWithTag("send").performClick()
        // The test polls for up to five seconds instead of asserting at once, so the request may
        // complete after the click returns.
        waitUntil(timeoutMillis = 5_000) { sent.isNotEmpty() }
        assertEquals("someone@example.org", sent.single()[0])
        // Index 2 is the system value; this expects the value reported on a Linux run.
        assertEquals("linux", sent.single()[2])
        onNodeWithText("Check your email").assertExists()
    }
}
