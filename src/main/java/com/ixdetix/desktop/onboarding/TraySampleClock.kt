/*
 * Bundles a sample time with short and compact date strings.
 */
package com.ixdetix.desktop.onboarding

internal data class TraySampleClock(val time: String, val shortDate: String, val compactDate: String)
