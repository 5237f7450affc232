package com.ixdetix.license

/**
 * Pure state for the "email me the install link" card.
 */
data class InstallLinkState(
    val email: String = "",
    val phase: InstallLinkPhase = InstallLinkPhase.IDLE,
    /** Whether the invalid-address nudge is being shown. */
    val invalidShown: Boolean = false,
) {
    /** Checked against `UpdatesClient.EMAIL_PATTERN`, ignoring surrounding whitespace. */
    val isValid: Boolean get() = UpdatesClient.EMAIL_PATTERN.matches(email.trim())

    /** Send renders muted until the address looks right, and while a send is in flight. */
    val sendIsDull: Boolean get() = !isValid || phase == InstallLinkPhase.SENDING

    /** Once sent, the button becomes "Send again". */
    val showsSendAgain: Boolean get() = phase == InstallLinkPhase.SENT

    /** The "sent" tag beside the email. */
    val showsSentTag: Boolean get() = phase == InstallLinkPhase.SENT

    /** The thank-you line above Continue. */
    val showsThanks: Boolean get() = phase == InstallLinkPhase.SENT

    /** The error line, only after a failed send. */
    val showsFailure: Boolean get() = phase == InstallLinkPhase.FAILED

    /** Continue is live only for a valid address. */
    val continueEnabled: Boolean get() = isValid
}
