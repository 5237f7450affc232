/*
 * Picks the start-at-login caption text for the current system. JvmName fixes the JVM class that
 * holds this top-level function as LoginItemKt.
 */
@file:JvmName("LoginItemKt")

package com.ixdetix.desktop

import com.ixdetix.format.i18n.t

/**
 * Caption for the start-at-login setting: Windows and Linux name the tray icon, other systems
 * the menu bar icon.
 */
fun startAtLoginCaption(): String =
    if (DesktopOs.isWindows || DesktopOs.isLinux) {
        t("The Long View opens when you sign in to your computer. The tray icon shows the app is running.")
    } else {
        t("The Long View opens when you sign in to your computer. The menu bar icon shows the app is running.")
    }
