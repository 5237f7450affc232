/*
 * Picks and builds the reminder's title and body. wording combines the persisted toggle and the
 * profile name via ProfileNameRules, and text maps the chosen variant to translated strings
 * through t. The no-argument text runs both steps against live preferences.
 */
package com.ixdetix.desktop.reminder

import com.ixdetix.desktop.onboarding.ProfileName
import com.ixdetix.domain.ProfileNameRules
import com.ixdetix.format.i18n.t
import java.util.prefs.Preferences

/**
 * Keeps the daily reminder warm and named instead of mechanical.
 *
 * The wording rules live in [ProfileNameRules]. This object owns the desktop
 * platform layer: the toggle persisted under the profile Preferences node
 * (key `reminder.personalize`) and the user-facing variant copy below.
 */
object ReminderPersonalization {
    // Key of the toggle in user prefs.
    private const val KEY = "reminder.personalize"

    /** The named-reminder toggle persisted under the same node as the name (default ON). */
    private val node get() = Preferences.userRoot()
        .node("com/ixdetix/app/profile")

    /**
     * An absent key reads as true, so personalization is on until the user turns it off.
     */
    fun isOn(): Boolean = node.getBoolean(KEY, true)

    fun setOn(on: Boolean) {
        node.putBoolean(KEY, on)
        // flush pushes the change to the backing store now; if flush fails the error is swallowed
        // and the in-memory value stays set.
        runCatching { node.flush() }
    }

    /**
     * Resolves which wording variant to send. [isOn] and [name] are optional so
     * hosts/tests supply their own; defaults read the live preference / chosen name.
     * Delegates the decision to [ProfileNameRules.reminderWording].
     */
    fun wording(
        isOn: Boolean = isOn(),
        name: String = ProfileName.get(),
    ): ProfileNameRules.ReminderWording = ProfileNameRules.reminderWording(isOn, name)

    /**
     * Title + body for a variant. The named body interpolates the normalized
     * name positionally (%1$s). Returns (title, body).
     */
    fun text(wording: ProfileNameRules.ReminderWording, name: String): Pair<String, String> =
        when (wording) {
            // PLAIN uses neither the app title nor the profile name.
            ProfileNameRules.ReminderWording.PLAIN ->
                t("Ready to log today?") to t("A quick note on today keeps your numbers accurate.")
            ProfileNameRules.ReminderWording.PERSONAL ->
                t("The Long View") to t("How did today go? One tap keeps you on your plan.")
            // Only this variant reads name, and it is normalized by ProfileNameRules before
            // filling %1$s.
            ProfileNameRules.ReminderWording.PERSONAL_NAMED ->
                t("The Long View") to t(
                    "%1\$s, how did today go? One tap keeps you on your plan.",
                    ProfileNameRules.normalized(name),
                )
        }

    /** Convenience that resolves and texts the wording in one call. */
    fun text(): Pair<String, String> {
        // ProfileName.get is called again here instead of reusing the value read by the wording
        // default.
        val wording = wording()
        return text(wording, ProfileName.get())
    }
}
