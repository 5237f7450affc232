/*
 * The shell reports user actions here. Each action may log one tracking event under EVENT, tagged
 * with action and source. It may also replace state through set, which hands the new state to
 * onState as well. send blocks on the sender while the phase is SENDING, then lands on SENT,
 * FAILED, or IDLE with the field marked invalid.
 */
package com.ixdetix.license

/**
 * Everything the install-link section does.
 *
 * This role owns no strings: the shell supplies the labels. It owns the logic.
 *
 * Two rules live in here:
 *
 * 1. An invalid or empty box never reaches the wire and marks the field invalid only after Send
 *    has been pressed. On a keystroke the field shows no new error.
 * 2. One event family, [EVENT], with an `action` property. The shell reports it, this role
 *    decides what it says.
 */
class InstallLinkController(
    /** `setup`, `settings`, or `purchase` (see [InstallLinkClient]). */
    private val source: String,
    /** The platform sent with the request. */
    private val platform: String,
    private val language: String,
    private val sender: InstallLinkSender,
    private val track: (event: String, properties: Map<String, Any?>) -> Unit,
    private val onState: (InstallLinkState) -> Unit = {},
) {

    @Volatile
    var state: InstallLinkState = InstallLinkState()
        private set

    // It is set on the first focus and never reset, so email_focus is logged at most once per
    // controller.
    private var focusTracked = false

    private fun set(state: InstallLinkState) {
        this.state = state
        onState(state)
    }

    private fun log(action: String) {
        track(EVENT, mapOf("action" to action, "source" to source))
    }

    /** The section appeared. */
    fun shown() = log("shown")

    /** First focus on the email field, reported once per controller. */
    fun emailFocused() {
        if (!focusTracked) {
            focusTracked = true
            log("email_focus")
        }
    }

    /** The field changed. Never red on the way in. */
    fun edit(text: String) {
        // Edits during a send are dropped. Otherwise the red mark stays only while the new text is
        // still invalid, so an edit can clear it but never set it.
        if (state.phase == InstallLinkPhase.SENDING) return
        // Retyping after a failure or a sent link goes back to waiting.
        val cleared = state.phase == InstallLinkPhase.SENT || state.phase == InstallLinkPhase.FAILED
        set(state.copy(
            email = text,
            phase = if (cleared) InstallLinkPhase.IDLE else state.phase,
            invalidShown = state.invalidShown && !InstallLinkState(email = text).isValid,
        ))
    }

    /**
     * Send pressed. Validates locally first; a bad address never reaches the wire and marks the
     * field invalid only now.
     */
    fun send() {
        // A press while sending is ignored and logs nothing.
        if (state.phase == InstallLinkPhase.SENDING) return
        // The log comes before validation, so a press with a bad address still counts as
        // send_tapped or send_again.
        log(if (state.phase == InstallLinkPhase.SENT) "send_again" else "send_tapped")
        if (!state.isValid) {
            set(state.copy(invalidShown = true))
            return
        }
        // The trimmed address is what gets sent, and it replaces the typed text in state.
        val email = state.email.trim()
        set(state.copy(email = email, phase = InstallLinkPhase.SENDING, invalidShown = false))
        // While this call blocks, the phase is SENDING, so edit and send calls that arrive
        // meanwhile return at once.
        when (sender.send(email, source, platform, language)) {
            InstallLinkResult.SENT -> {
                log("sent")
                set(state.copy(phase = InstallLinkPhase.SENT))
            }
            // The server refused the address: back to the box, marked invalid.
            InstallLinkResult.INVALID_EMAIL -> {
                set(state.copy(phase = InstallLinkPhase.IDLE, invalidShown = true))
            }
            // Only SENT and FAILED log an outcome. An INVALID_EMAIL answer logs nothing beyond the
            // earlier tap.
            InstallLinkResult.FAILED -> {
                log("failed")
                set(state.copy(phase = InstallLinkPhase.FAILED))
            }
        }
    }

    /** One of the continue actions was tapped. */
    fun continued() = log("continued")

    /** "Maybe later" was tapped. */
    fun maybeLater() = log("maybe_later")

    companion object {
        /** The one event name for every action. */
        const val EVENT = "install_link_flow"
    }
}
