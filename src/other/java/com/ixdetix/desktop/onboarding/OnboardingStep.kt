package com.ixdetix.desktop.onboarding

/**
 * The onboarding flow steps, in order.
 *
 * Question steps carry a 1-based [questionIndex] out of [QUESTION_COUNT]. Welcome,
 * closing and the small-window step are not questions and have no index.
 */
internal enum class OnboardingStep(val questionIndex: Int?) {
    WELCOME(null),
    AGE(1),
    SEX(2),
    YEARS_SMOKING(3),
    CIGARETTES_PER_DAY(4),
    PHOTO(5),
    CLOSING(null),
    SMALL_WINDOW(null);

    /**
     * QUESTION_COUNT is not derived from the entries, so it must be kept equal to the highest
     * questionIndex.
     */
    companion object {
        /** Total question steps. */
        const val QUESTION_COUNT = 5
    }
}
