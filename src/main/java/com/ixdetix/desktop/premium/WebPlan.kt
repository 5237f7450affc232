package com.ixdetix.desktop.premium

import com.ixdetix.format.i18n.t
import com.ixdetix.license.PlanKind

data class WebPlan(val kind: PlanKind, val title: String, val price: String, val detail: String?) {
    /** Short label shown next to the plan, if any. */
    val badge: String? get() = when (kind) {
        PlanKind.ANNUAL_NOW -> t("Best Price")
        // The 3 fills %1$d, so the trial length sits here and not in the translated text.
        PlanKind.ANNUAL -> t("%1\$d-day trial", 3)
        PlanKind.LIFETIME -> t("Purchase only once")
        PlanKind.MONTHLY -> null
    }
}
