/*
 * Keeps immutable per-feature tap counts, keyed by enum name, and derives the premium preview grid
 * from them. Each record call returns a new instance, so callers must keep the returned value.
 * gridFeatures ranks the touched features and then pads from GRID_FILL. The companion maps locked
 * keys and analytics events onto features that callers can then record.
 */
package com.ixdetix.domain

/**
 * Premium grid preview selection.
 *
 * The grid surfaces (a) the features the user has actually touched, most
 * tapped first, then (b) fills from [GRID_FILL] while there is room. It is a
 * pure function of the local tap counts.
 */
data class PremiumUsage(val counts: Map<String, Int> = emptyMap()) {

    fun record(feature: PremiumFeature): PremiumUsage =
        copy(counts = counts + (feature.name to count(feature) + 1))

    fun count(feature: PremiumFeature): Int = counts[feature.name] ?: 0

    /** Most used feature, if any tap has been recorded. */
    fun getMostUsed(): PremiumFeature? = PremiumFeature.entries
        .map { it to count(it) }
        .filter { it.second > 0 }
        .maxByOrNull { it.second }
        ?.first

    /**
     * Up to [size] tiles: used features first (desc by count, stable by entry
     * order), then the [GRID_FILL] features in order while there is room.
     */
    fun gridFeatures(size: Int = 4, hasLifeForecast: Boolean = true): List<PremiumFeature> {
        // When hasLifeForecast is false, HEALTH_TIMELINE drops out of both the ranked list and the
        // fill, because fill entries must also be in offered.
        val offered = PremiumFeature.entries.filter { hasLifeForecast || it != PremiumFeature.HEALTH_TIMELINE }
        // Indexing before sorting makes ties deterministic: two features with 3 taps each keep
        // their enum declaration order.
        val used = offered
            .withIndex()
            .filter { count(it.value) > 0 }
            .sortedWith(compareByDescending<IndexedValue<PremiumFeature>> { count(it.value) }.thenBy { it.index })
            .map { it.value }
        // There may already be more used features than size, and take trims them; with size 4 and
        // six tapped features, the fill loop adds nothing.
        val out = used.take(size).toMutableList()
        for (fill in GRID_FILL) {
            if (out.size >= size) break
            // Skipping entries already in out avoids duplicating a used feature that also appears
            // in GRID_FILL.
            if (fill !in out && fill in offered) out.add(fill)
        }
        // The list can be shorter than size when few features were used and some fill entries were
        // filtered out; size 0 gives an empty list.
        return out
    }

    companion object {
        val GRID_FILL = listOf(
            PremiumFeature.MONEY_SAVED,
            PremiumFeature.QUIT_PLAN,
            PremiumFeature.HEALTH_TIMELINE,
            PremiumFeature.WIDGETS,
            PremiumFeature.EXPORT,
            PremiumFeature.WATCH_APP,
        )

        /** Maps a locked feature key onto the grid's feature space, if any. */
        fun featureForLockedKey(key: String): PremiumFeature? = when (key) {
            "siri_quit_plan", "quit_plan" -> PremiumFeature.QUIT_PLAN
            "siri_money_saved", "money_saved", "money" -> PremiumFeature.MONEY_SAVED
            "health_timeline" -> PremiumFeature.HEALTH_TIMELINE
            "craving_history" -> PremiumFeature.CRAVING_HISTORY
            "tray", "tray_icon", "menu_bar_icon", "mini_window" -> PremiumFeature.WIDGETS
            "app_lock" -> PremiumFeature.APP_LOCK
            "sync" -> PremiumFeature.CROSS_DEVICE_SYNC
            else -> if (key.startsWith("export")) PremiumFeature.EXPORT else null
        }

        /** Maps an analytics event (screen_opened tab=money, feature_opened …) onto the grid. */
        fun featureForEvent(event: String, props: Map<String, String>): PremiumFeature? = when (event) {
            "feature_opened" -> when (val name = props["feature"]) {
                "quit_plan" -> PremiumFeature.QUIT_PLAN
                "health_timeline" -> PremiumFeature.HEALTH_TIMELINE
                // A missing feature prop maps to nothing, and this branch lets else treat name as
                // non-null.
                null -> null
                else -> if (name.startsWith("export")) PremiumFeature.EXPORT else null
            }
            "screen_opened" -> if (props["tab"] == "money") PremiumFeature.MONEY_SAVED else null
            else -> null
        }
    }
}
