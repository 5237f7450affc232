package com.ixdetix.desktop.today

/** A spotlightable region of the Today tab, keyed by what it is (not coordinates);
 *  its measured frame is kept in TourModel.frames. */
enum class TourSpot { CARD, CHECK_IN, CRAVING, NAV }
