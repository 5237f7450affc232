/*
 * Holds one user report as a serializable value: the four leading fields must always be given,
 * while signature, message and reply email default to empty strings and the screenshot defaults to
 * null.
 */
package com.ixdetix.license

import kotlinx.serialization.Serializable

/**
 * What a user shares after a crash or about a problem, anchored on the [signature]
 * for crashes. [replyEmail] is whatever the user chose to type.
 */
@Serializable
data class ProblemReport(
    /** One of [CRASH], [PROBLEM], [FEATURE] or [FEEDBACK]. */
    val kind: String,
    val platform: String,
    val appVersion: String,
    val device: String,
    /** Crash signature. */
    val signature: String = "",
    /** The report text. */
    val message: String = "",
    /** Optional reply email. */
    val replyEmail: String = "",
    /** Optional screenshot the user chose to include. */
    val screenshot: ByteArray? = null,
) {
    /**
     * Kind values are plain string constants rather than an enum, so they serialize as these exact
     * lowercase words.
     */
    companion object {
        const val CRASH = "crash"
        const val PROBLEM = "problem"
        const val FEATURE = "feature"
        const val FEEDBACK = "feedback"
    }
}
