package com.ixdetix.license

/** A web plan; [wire] is its billingCycle on the checkout call. */
enum class PlanKind(val wire: String) {
    ANNUAL_NOW("annual_now"),
    ANNUAL("annual"),
    LIFETIME("lifetime"),
    MONTHLY("monthly"),
}
