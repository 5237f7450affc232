/*
 * Holds a fixed list of builds, newest first, each with announcements tagged by the platform
 * strings they ship on. `releases(platform)` reads that list and returns a per-platform copy, so
 * callers never filter items themselves. The platform names in the data are the lowercase strings
 * "iphone", "ipad", "mac", "android" and "windows". A platform must be spelled exactly that way,
 * or none of its items match. In the newer builds each title holds the whole text and the body is
 * empty. `materialIcon` holds an icon name string such as "Lock" or "Sync".
 */
package com.ixdetix.format

/**
 * The feature announcements shown on the What's New page.
 */
object WhatsNew {

    /** A single announcement. [platforms] lists the platforms it shows on. */
    data class Item(
        val title: String,
        val body: String,
        val materialIcon: String,
        val platforms: List<String>,
    )

    /** One shipped build and its announcements. */
    data class Release(val version: String, val items: List<Item>)

    // Newest first.
    val releases: List<Release> = listOf(
        Release(
            "1.4.38",
            items = listOf(
                Item("Two quick tips now help you get started.", "", "School", listOf("iphone", "ipad", "mac", "android", "windows")),
                Item("The Check in button now sits right under the countdown.", "", "CheckCircle", listOf("iphone", "ipad", "mac", "android", "windows")),
                Item("The craving timer now fits better on smaller screens.", "", "Timer", listOf("iphone", "ipad", "android")),
                Item("Other bug fixes and improvements.", "", "BugReport", listOf("iphone", "ipad", "mac", "android", "windows")),
            ),
        ),
        Release(
            "1.4.36",
            items = listOf(
                Item("A daily check-in card on Today now shows you the craving button and the add-a-cigarette link in a short tour.", "", "School", listOf("iphone", "ipad", "mac", "android", "windows")),
                Item("Larger text sizes now fit better on Today and in Settings.", "", "Tune", listOf("iphone", "ipad", "android")),
                Item("Other bug fixes and improvements.", "", "BugReport", listOf("iphone", "ipad", "mac", "android", "windows")),
            ),
        ),
        Release(
            "1.4.35",
            items = listOf(
                Item("In Arabic, numbers now use Eastern Arabic digits (١٢٣) everywhere in the app.", "", "Language", listOf("iphone", "ipad", "mac", "android", "windows")),
                Item("On tablets and in landscape, your screens now use the full height of the display.", "", "DesktopWindows", listOf("android")),
            ),
        ),
        Release(
            "1.4.32",
            items = listOf(
                Item("Improved the layout for iPhone Duo, larger screens, and landscape view.", "", "DesktopWindows", listOf("iphone", "ipad", "mac")),
                Item("Improved the layout for larger screens and landscape view.", "", "DesktopWindows", listOf("android", "windows")),
                Item("Made it easier to keep The Long View in sync across your devices.", "", "Sync", listOf("iphone", "ipad", "mac", "android", "windows")),
                Item("Redesigned The Long View interface to make the app easier to use.", "", "Tune", listOf("iphone", "ipad", "mac", "android", "windows")),
                Item("Improved Craving History to help you see when cravings are most likely to hit and plan ahead.", "", "Lightbulb", listOf("iphone", "ipad", "mac", "android", "windows")),
                Item("Personalize The Long View by adding your name in Settings.", "", "AccountCircle", listOf("iphone", "ipad", "mac", "android", "windows")),
                Item("Improved onboarding for new users.", "", "School", listOf("iphone", "ipad", "mac", "android", "windows")),
                Item("Other bug fixes and improvements.", "", "BugReport", listOf("iphone", "ipad", "mac", "android", "windows")),
            ),
        ),
        Release(
            "1.4.30",
            items = listOf(
                Item(
                    "Tough day help",
                    "Eight short answers for the hard moments, from a craving to a slip. Open any answer from Help in Settings or from the craving screen.",
                    "Lightbulb",
                    listOf("iphone", "ipad", "mac", "android", "windows"),
                ),
                Item(
                    "A page at your milestones",
                    "At your third check-in, and now and then after, a short page shows your photo, your money or your years. Choose Maybe Later any time, and you get one reminder the next day at your usual time.",
                    "Star",
                    listOf("iphone", "ipad", "mac", "android", "windows"),
                ),
                Item(
                    "Email updates",
                    "A tip, a story and what is new in The Long View, only if you sign up. Every email has an unsubscribe link.",
                    "Email",
                    listOf("iphone", "ipad", "mac", "android", "windows"),
                ),
                Item(
                    "More to win back, in view",
                    "Siri's answer now shows a bar for how much is still to win back, under your number.",
                    "Lightbulb",
                    listOf("iphone", "ipad", "mac"),
                ),
                Item(
                    "Open What's New your way",
                    "Choose in Settings whether this page opens after each update.",
                    "Tune",
                    listOf("iphone", "ipad", "mac", "android", "windows"),
                ),
                Item(
                    "Two columns on wide screens",
                    "Today, History and Money sit side by side when there is room.",
                    "DesktopWindows",
                    listOf("ipad", "mac", "android", "windows"),
                ),
            ),
        ),
        Release(
            "1.4.28",
            items = listOf(
                Item("A new Settings list", "Sync, Share, App lock, Rate, What's New and the rest now sit in one list, with Language and the Welcome Guide.", "Settings", listOf("iphone", "ipad", "mac", "android", "windows")),
                Item("App lock", "Keep your check-ins and your photo private with Face ID, Touch ID or your passcode.", "Lock", listOf("iphone", "ipad", "mac")),
                Item("App lock", "Keep your check-ins and your photo private with your fingerprint, face or screen lock.", "Lock", listOf("android")),
                Item("App lock", "Keep your check-ins and your photo private with Windows Hello.", "Lock", listOf("windows")),
                Item("Welcome Guide", "See the new setup any time from Settings. You choose whether to save anything you change.", "School", listOf("iphone", "ipad", "mac", "android", "windows")),
                Item("Choose your language", "Pick any of 21 languages in Settings, or match this device.", "Language", listOf("iphone", "ipad", "mac", "android", "windows")),
                Item("Ask Siri", "Log today, hear your time won back, or open your check-in by voice.", "Mic", listOf("iphone", "ipad", "mac")),
                Item("Shortcuts on the app icon", "Touch and hold The Long View to log today or open your check-in.", "Mic", listOf("android")),
            ),
        ),
        Release(
            "1.4.26",
            items = listOf(
                Item("Sync from Help", "Set up all your devices and platforms from one row in Settings.", "Sync", listOf("iphone", "ipad", "mac", "android", "windows")),
            ),
        ),
        Release(
            "1.4.24",
            items = listOf(
                Item("Sign in with Apple, Google or Microsoft", "Use the account you already have, and everything you bought is waiting on your other devices.", "AccountCircle", listOf("iphone", "ipad", "mac", "android", "windows")),
                Item("Lifetime", "Pay once and keep everything. Annual and Monthly are also available.", "AllInclusive", listOf("iphone", "ipad", "mac", "android", "windows")),
                Item("Rate and share", "Rate The Long View or send the app to a friend, from Settings.", "Star", listOf("iphone", "ipad", "mac", "android", "windows")),
            ),
        ),
        Release(
            "1.4.22",
            items = listOf(
                Item("In your language", "The Long View now follows your device's language, on every screen and in the widgets.", "Language", listOf("iphone", "ipad", "mac", "android", "windows")),
                Item("Life expectancy for your country", "Your figures now use the average life expectancy for someone your age and sex in your own country, for 185 countries. Change your country in Settings.", "Public", listOf("iphone", "ipad", "mac", "android", "windows")),
                Item("Money in your own currency", "Money saved shows in the currency and number style of your region, and a price typed with a comma is saved.", "Payments", listOf("iphone", "ipad", "mac", "android", "windows")),
            ),
        ),
        Release(
            "1.4.20",
            items = listOf(
                Item("Report a bug or request a feature", "From Settings, with a screenshot attached. Every report is read.", "BugReport", listOf("iphone", "ipad", "mac", "android", "windows")),
                Item("Your number in the menu bar", "The time you have won back and today's check-in, in the menu bar, with Log today one click away.", "DesktopWindows", listOf("mac")),
                Item("Your number beside the clock", "The time you have won back and today's check-in, in the notification area, with Log today one click away.", "DesktopWindows", listOf("windows")),
            ),
        ),
    )

    /**
     * The releases as they appear on one platform: each build keeps only the
     * items that ship there, and a build with nothing to show is dropped.
     */
    fun releases(platform: String): List<Release> =
        releases.mapNotNull { release ->
            val items = release.items.filter { platform in it.platforms }
            // Matching is an exact, case-sensitive string test, so "Android" keeps nothing and the
            // result is an empty list. For "mac", build 1.4.28 keeps 5 of its 8 items: the
            // Settings list, the Face ID app lock, the Welcome Guide, the language picker and
            // Siri. Build 1.4.35 keeps only the Arabic digits item. New Release objects are built,
            // so the shared list is never changed, and the newest-first order carries over.
            if (items.isEmpty()) null else Release(release.version, items)
        }
}
