package com.ixdetix.license

/** Where an install-link attempt stands. */
enum class InstallLinkPhase {
    /** Waiting for input, or back waiting after an edit. */
    IDLE,
    /** The POST is in flight. */
    SENDING,
    /** Server accepted. A further send is reported as a send again. */
    SENT,
    /** The send failed: network error or an answer other than 202 or 400. */
    FAILED,
}
