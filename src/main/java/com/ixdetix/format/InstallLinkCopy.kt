/*
 * Supplies the user-facing strings for the install-link email capture screens, each built by
 * passing an English template and, where needed, the trimmed app name to t.
 */
package com.ixdetix.format

import com.ixdetix.format.i18n.t

/**
 * The install-link capture surfaces' text. Each title includes the app name;
 * [marketing] is the opt-in line.
 */
object InstallLinkCopy {

    /**
     * The \$ escapes Kotlin templating, so the literal %1$s positional placeholder reaches t;
     * trimming removes spaces around the name before it is passed.
     */
    fun title(appName: String): String = t("Add %1\$s to all your devices", appName.trim())

    fun marketing(appName: String): String = t(
        "We\u2019ll also send occasional tips and news about %1\$s. Unsubscribe any time.",
        appName.trim()
    )

    fun settingsTitle(appName: String): String = t("Sync %1\$s across all your devices", appName.trim())

    fun settingsHeadline(appName: String): String =
        t("Keep %1\$s in sync on all your devices", appName.trim())

    /**
     * The template uses %1$s twice with a single argument, which the positional form allows.
     */
    fun settingsBody(appName: String): String =
        t(
            "Add your email below, then open the email on the device you\u2019d like to use %1\$s on. %1\$s will automatically find the right version for you.",
            appName.trim()
        )

    fun placeholder(): String = t("name@email.com")

    fun sendLabel(): String = t("Send")

    fun sendAgainLabel(): String = t("Send Again")

    fun sentTag(): String = t("Sent")

    fun thanks(appName: String): String =
        t(
            "Thanks! Keep an eye out for the email, and check spam if you don\u2019t see an email from %1\$s.",
            appName.trim()
        )

    fun invalid(): String = t("Please enter a valid email address.")

    fun failed(): String = t("Message not sent. Please try again in a minute.")

    fun continueLabel(): String = t("Last Question")

    fun maybeLaterLabel(): String = t("Maybe Later")
}
