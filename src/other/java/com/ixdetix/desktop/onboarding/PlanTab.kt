package com.ixdetix.desktop.onboarding

/**
 * The Savings / Plan tabs.
 */
private enum class PlanTab { SAVINGS, PLAN }
