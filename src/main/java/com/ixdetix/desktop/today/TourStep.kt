package com.ixdetix.desktop.today

/** The steps of the first-run tour, in order; OFF means no tour is running. */
enum class TourStep { OFF, CHECK_IN, PRACTICE, ANSWERED, CRAVING, TIMER, MENU }
