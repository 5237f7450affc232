package com.ixdetix.domain

object SmokingModel {
    const val daysPerYear = 365.25
    val minutesPerYear = 24.0 * 60.0 * daysPerYear // 525,960

    /**
     * Age-anchored recoverability: the model decays toward a fraction that falls
     * with age at quitting.
     */
    data class RecoverableAnchor(val age: Double, val fraction: Double)

    /**
     * The anchors must be sorted by ascending age, and there must be at least two, because the
     * slope past the end uses the last pair.
     */
    private val recoverableAnchors: List<RecoverableAnchor> = listOf(
        RecoverableAnchor(29.5, 1.00),
        RecoverableAnchor(39.5, 0.90),
        RecoverableAnchor(49.5, 0.60),
        RecoverableAnchor(59.5, 0.40)
    )

    /** Floor of the recoverable cap past the last anchor. */
    const val recoverableFloor = 0.2

    /** The recoverable fraction for someone quitting at `ageAtQuitting`. */
    fun recoverableFraction(ageAtQuitting: Double): Double {
        val first = recoverableAnchors.first()
        val last = recoverableAnchors.last()
        if (ageAtQuitting <= first.age) return first.fraction
        for (i in 0 until recoverableAnchors.size - 1) {
            val lo = recoverableAnchors[i]
            val hi = recoverableAnchors[i + 1]
            if (ageAtQuitting <= hi.age) {
                // Age 44.5 gives t = 0.5, so the fraction is 0.9 + (0.6 - 0.9) * 0.5 = 0.75.
                val t = (ageAtQuitting - lo.age) / (hi.age - lo.age)
                return lo.fraction + (hi.fraction - lo.fraction) * t
            }
        }
        // Continue the final slope past the last anchor, with a floor.
        val prev = recoverableAnchors[recoverableAnchors.size - 2]
        // The slope is -0.02 per year, so age 64.5 gives 0.3 and age 69.5 reaches the 0.2 floor.
        val slope = (last.fraction - prev.fraction) / (last.age - prev.age)
        return maxOf(recoverableFloor, last.fraction + slope * (ageAtQuitting - last.age))
    }

    /** Smooth cap on projected years of life lost: linear to ~8y, levelling toward ~12y. */
    const val lossKneeYears = 8.0
    const val lossCeilingYears = 12.0

    fun cappedLoss(linearLossYears: Double): Double {
        if (linearLossYears <= lossKneeYears) return linearLossYears
        val lossHorizonYears = lossCeilingYears - lossKneeYears // 4
        // This joins the linear part at the knee with the same slope. A linear loss of 12 years
        // gives about 8 + 4 * 0.632 = 10.53.
        return lossKneeYears +
            lossHorizonYears * (1 - Math.exp(-(linearLossYears - lossKneeYears) / lossHorizonYears))
    }

    /** Smooth recovery curve: half recovered at ~3 years. */
    const val recoveryTauYears = 4.33

    /**
     * With tau 4.33, one year of abstinence gives about 0.21 recovered. Zero or negative years
     * give 0.
     */
    fun recoveredFraction(abstinenceYears: Double): Double =
        if (abstinenceYears <= 0.0) 0.0 else 1 - Math.exp(-abstinenceYears / recoveryTauYears)
}
