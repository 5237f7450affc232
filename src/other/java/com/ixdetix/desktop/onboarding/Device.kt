/*
 * Lists five device kinds, with ordinals following declaration order.
 */
package com.ixdetix.desktop.onboarding

private enum class Device {
    TABLET, LAPTOP, PHONE, DESKTOP, WATCH
}
