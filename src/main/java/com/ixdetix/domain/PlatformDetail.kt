/*
 * Lists device and store variants, each carrying a lowercase snake-case raw string. Apple and
 * Android devices come first, then desktop stores, Linux and watches.
 */
package com.ixdetix.domain

/** Finer-grained platform detail, with its raw string value. */
enum class PlatformDetail(val raw: String) {
    IPHONE("iphone"),
    IPAD("ipad"),
    MAC_APP_STORE("mac_app_store"),
    MAC_DIRECT("mac_direct"),
    ANDROID_PHONE("android_phone"),

    ANDROID_TABLET("android_tablet"),

    CHROMEBOOK("chromebook"),

    WINDOWS_STORE("windows_store"),

    WINDOWS_INSTALLER("windows_installer"),

    LINUX("linux"),

    APPLE_WATCH("apple_watch"),

    WEAR_OS("wear_os"),
}
