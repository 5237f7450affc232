/*
 * Derives the device class, distribution and install-source strings for Android and desktop builds
 * and stamps them onto an event's properties through merge; each helper is a pure function of its
 * flags, installer package or platform name.
 */
package com.ixdetix.format

/**
 * Shared global analytics properties stamped onto events so each breakdown
 * can slice by device class, distribution and install source.
 */
object GlobalEventProps {

    fun merge(
        props: Map<String, Any>,
        deviceClass: String,
        distribution: String,
        installSource: String? = null
    ): Map<String, Any> = buildMap {
        put("device_class", deviceClass)
        put("distribution", distribution)
        if (installSource != null) put("install_source", installSource)
        // Caller props go in last, so any key they share with the globals overwrites the global
        // value.
        putAll(props)
    }

    /**
     * Where this APK came from, in order: test lab → debug build → Play Store
     * installer → direct.
     */
    fun androidInstallSource(
        debugBuild: Boolean,
        installer: String?,
        testLab: Boolean = false
    ): String = when {
        // Branch order matters: a debug build installed from the Play Store still reports debug
        // here, although androidDistribution reports store for it.
        testLab -> "test"
        debugBuild -> "debug"
        installer == "com.android.vending" -> "google_play"
        else -> "direct"
    }

    /**
     * Where this desktop binary came from, from the resolved platform name;
     * CI and debug builds take precedence over the platform.
     */
    fun desktopInstallSource(platformName: String, debugBuild: Boolean, ciRun: Boolean = false): String = when {
        ciRun -> "test"
        debugBuild -> "debug"
        platformName == "windows_store" -> "microsoft_store"
        platformName == "linux_snap" -> "snap_store"
        platformName == "linux_flatpak" -> "flatpak"
        platformName == "linux_appimage" -> "appimage"
        else -> "direct"
    }

    /** Phone/tablet split by smallest screen width (600dp and up is a tablet). */
    fun androidDeviceClass(isChromebook: Boolean, smallestWidthDp: Int): String = when {
        isChromebook -> "chromebook"
        // Example: a smallest width of 600 gives android_tablet and 599 gives android_phone; a
        // Chromebook wins whatever the width.
        smallestWidthDp >= 600 -> "android_tablet"
        else -> "android_phone"
    }

    fun androidDistribution(installer: String?): String =
        if (installer == "com.android.vending") "store" else "direct"

    fun desktopDeviceClass(platformName: String): String =
        if (platformName.startsWith("windows")) "windows" else "linux"

    /** Store channels; everything else is a direct download. */
    fun desktopDistribution(platformName: String): String = when (platformName) {
        "linux_snap", "linux_flatpak", "windows_store" -> "store"
        else -> "direct"
    }
}
