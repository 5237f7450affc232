/*
 * Turns elapsed seconds and done flags into what the checkout screen shows next. It keeps no
 * state, so the caller tracks the timers and flags and asks again whenever one changes. The load
 * phase and the close-sheet page are decided separately: afterDoing goes through onClose, while
 * Maybe Later and Go Back ignore the flags.
 */
package com.ixdetix.domain

/**
 * The "buy it" page, pure logic. Two small state machines:
 *
 *  - The in-app hosted page. After a few seconds a reload button appears; after
 *    another few following a reload it is switched to the web browser.
 *  - The close sheets, which keep asking for a review and an email until both are done.
 */
object CheckoutFlow {

    /** The fixed delay before the reload button appears, and again before the in-app page is switched out. */
    const val LOAD_SECONDS: Double = 5.0

    /** What the hosted checkout area shows right now. */
    enum class LoadPhase { LOADING, RELOAD_OFFERED, RELOADING, BROWSER, LOADED }

    /**
     * What the hosted-checkout area shows right now, from how long it is open, whether
     * it has loaded, and, if a reload was requested, how long ago that happened.
     * `secondsSinceReloadTapped` is null when no reload was requested.
     */
    fun loadPhase(
        secondsSinceOpened: Double,
        loaded: Boolean,
        secondsSinceReloadTapped: Double?,
    ): LoadPhase = when {
        // Loaded wins over every timer, even a reload that has passed its limit.
        loaded -> LoadPhase.LOADED
        // Once a reload is tapped only its own timer counts: opened 12s ago with a tap 2s ago
        // gives RELOADING, and a tap 5s ago gives BROWSER.
        secondsSinceReloadTapped != null ->
            if (secondsSinceReloadTapped >= LOAD_SECONDS) LoadPhase.BROWSER else LoadPhase.RELOADING
        secondsSinceOpened >= LOAD_SECONDS -> LoadPhase.RELOAD_OFFERED
        else -> LoadPhase.LOADING
    }

    /** Which page the close sheet is showing. */
    enum class Page { THANK_YOU, ASK_REVIEW, ASK_EMAIL, ASK_BOTH, FINISHED }

    /**
     * Asks for whatever is still unanswered. An email whose attach is still in flight
     * does not count as done yet.
     */
    fun onClose(reviewDone: Boolean, emailDone: Boolean, attachPending: Boolean = false): Page {
        // With review and email both done but the attach still pending, this is false, so the
        // shopper gets ASK_EMAIL rather than FINISHED.
        val emailDoneForFlow = emailDone && !attachPending
        // Both done is checked first, and THANK_YOU is never returned from here.
        return when {
            reviewDone && emailDoneForFlow -> Page.FINISHED
            emailDoneForFlow -> Page.ASK_REVIEW
            reviewDone -> Page.ASK_EMAIL
            else -> Page.ASK_BOTH
        }
    }

    /** "Maybe Later" closes the whole thing at any step. */
    fun onMaybeLater(): Page = Page.FINISHED

    /**
     * "Leave a Review" / "Get Updates Directly" either finishes both questions or
     * takes the shopper one sheet further, per [onClose]. The thank-you page is left
     * alone, where there is no sheet to advance from.
     */
    fun afterDoing(
        page: Page,
        reviewDone: Boolean,
        emailDone: Boolean,
        attachPending: Boolean = false,
    ): Page =
        if (page == Page.THANK_YOU) page
        else onClose(reviewDone, emailDone, attachPending)

    /** "Go Back" returns to the thank-you page. */
    fun onBack(): Page = Page.THANK_YOU
}
