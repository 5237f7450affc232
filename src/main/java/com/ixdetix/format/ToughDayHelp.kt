/*
 * Supplies the question-and-answer list for hard moments, worded for the chosen habit. entries
 * checks the habit once: cigarettes, and any habit that is neither pouches nor vapes, get a fixed
 * eight-entry list. Pouches and vapes share one builder that puts the habit noun into the same
 * questions and answers. Ids stay the same across both lists, so an entry keeps its identity when
 * the habit changes.
 */
package com.ixdetix.format

import com.ixdetix.domain.Habit
import com.ixdetix.format.i18n.t

/**
 * Tough day help: short, calm answers to common hard moments, worded for the user's habit.
 */
object ToughDayHelp {

    /**
     * @param id stable identity of the entry.
     */
    class Entry(val id: Int, val question: String, val answer: String)

    /**
     * Defaults to cigarettes, so a call with no argument gives the full cigarette list.
     */
    fun entries(habit: Habit = Habit.CIGARETTES): List<Entry> {
        val pouches = habit == Habit.POUCHES
        val vapes = habit == Habit.VAPES
        /**
         * Any habit other than pouches or vapes falls through to the cigarette wording, so any
         * further Habit value shows cigarette text.
         */
        if (!pouches && !vapes) return cigaretteEntries()
        /**
         * Past the check, either pouches or vapes is true. Each two-way if therefore picks the
         * pouch wording when pouches holds and the vape wording otherwise.
         */
        val craving = if (pouches) t("I want a pouch right now") else t("I want a vape right now")
        /**
         * The craving answer has no habit noun, so one text serves both pouches and vapes.
         */
        val cravingAnswer = t(
            "Cravings usually fade within a few minutes. Take slow breaths, drink some water, " +
                "or walk around the room. The craving button gives you three minutes to ride " +
                "out the urge."
        )
        val slip = t("I slipped. What now?")
        /**
         * The slip answer uses the habit noun three times, so each habit has its own complete
         * sentence.
         */
        val slipAnswer = if (pouches)
            t(
                "One pouch does not undo your progress. Log the pouch and carry on from here. " +
                    "Your days without pouches add up in total. The days you earned stay earned."
            )
        else
            t(
                "One vape does not undo your progress. Log the vape and carry on from here. " +
                    "Your days without vapes add up in total. The days you earned stay earned."
            )
        val stressQ = if (pouches) t("How do I handle stress without pouches?")
        else t("How do I handle stress without vapes?")
        val stressA = t(
            "Try five slow breaths, a short walk, or a call to someone you trust. Stress and " +
                "cravings both pass, and getting through one shows you can get through the next."
        )
        /**
         * Only this question changes per habit. Its answer below is shared by both habits and,
         * unlike the cigarette answer, says nothing about smoke.
         */
        val around = if (pouches) t("What if people around me use pouches?")
        else t("What if people around me vape?")
        /**
         * Seven entries, with ids 1 to 6 and 8. Id 7, the time-won-back question, appears only in
         * the cigarette list, and every other id matches the cigarette entry on the same topic.
         */
        return listOf(
            Entry(1, craving, cravingAnswer),
            Entry(2, slip, slipAnswer),
            Entry(3, stressQ, stressA),
            Entry(4, t("Why is my sleep worse?"), t(
                "Sleep often dips in the first weeks after quitting, and usually settles. " +
                    "A regular bedtime and less caffeine late in the day can help."
            )),
            Entry(5, around, t(
                "Tell the people around you that you are quitting and ask for some space. " +
                    "Step away for a few minutes, and decide ahead of time what you will do " +
                    "in that time."
            )),
            Entry(6, t("I am gaining weight. Is that normal?"), t(
                "Some people gain a little weight after quitting, and the gain is usually " +
                    "temporary. Regular meals and a short walk help."
            )),
            Entry(8, t("Who can I talk to?"), t(
                "A national quitline can talk you through a hard day, and your doctor can " +
                    "help with medication. Search for the quitline in your country."
            )),
        )
    }

    /**
     * Builds a new list on every call, holding ids 1 to 8 in order.
     */
    private fun cigaretteEntries(): List<Entry> = listOf(
        Entry(1, t("I want a cigarette right now"), t(
            "Cravings usually fade within a few minutes. Take slow breaths, drink some water, " +
                "or walk around the room. The craving button gives you three minutes to ride " +
                "out the urge."
        )),
        Entry(2, t("I slipped. What now?"), t(
            "One cigarette does not undo your progress. Log the cigarette and carry on from " +
                "here. Your recovery follows all your smoke-free time. The days you earned stay earned."
        )),
        Entry(3, t("How do I handle stress without smoking?"), t(
            "Try five slow breaths, a short walk, or a call to someone you trust. Stress and " +
                "cravings both pass, and getting through one shows you can get through the next."
        )),
        Entry(4, t("Why is my sleep worse?"), t(
            "Sleep often dips in the first weeks after quitting, and usually settles. " +
                "A regular bedtime and less caffeine late in the day can help."
        )),
        Entry(5, t("What if people around me smoke?"), t(
            "Tell the people around you that you are quitting and ask for some space. Step " +
                "away from the smoke, and decide ahead of time what you will do for the first " +
                "few minutes."
        )),
        Entry(6, t("I am gaining weight. Is that normal?"), t(
            "Some people gain a little weight after quitting, and the gain is usually " +
                "temporary. Smoking costs your health far more than a few extra pounds do."
        )),
        Entry(7, t("How is my time won back worked out?"), t(
            "The number starts from the average life expectancy for someone your age and sex, " +
                "then adjusts for how long and how much you smoked."
        )),
        Entry(8, t("Who can I talk to?"), t(
            "A national quitline can talk you through a hard day, and your doctor can help " +
                "with medication. Search for the quitline in your country."
        )),
    )
}
