/*
 * Lists supported walkthrough platforms, each carrying a lowercase, hyphenated string key.
 */
package com.ixdetix.domain

enum class WalkthroughPlatform(val key: String) {
    IPHONE("iphone"),
    IPAD("ipad"),
    ANDROID("android"),
    ANDROID_TABLET("android-tablet"),
    CHROMEBOOK("chromebook"),
    MAC("mac"),
    WINDOWS("windows"),
}
