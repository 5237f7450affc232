/*
 * Moves saved onboarding answers into an OnboardingDraft and back. fill sets the lock fields from
 * AppLockSettings, the other fields through AppModel, and maps the saved plan length onto a plan
 * choice. save sends the draft to AppModel, then applies the lock choice.
 */
package com.ixdetix.desktop.onboarding

import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.lock.AppLockSettings
import com.ixdetix.domain.PlanLength
import com.ixdetix.domain.SetupPlanChoice

/**
 * Seeds the draft from what is saved, and writes it back. The app lock choice is stored on its own
 * through [AppLockSettings].
 */
class Replay(val appModel: AppModel, val onDone: (Boolean) -> Unit) {
    fun save(draft: OnboardingDraft) {
        appModel.applyReplay(draft)
        AppLockSettings.applySetupChoice(draft.wantsAppLock, draft.appLockRelock, appModel.capabilities.allowsAppLock)
    }

    fun fill(draft: OnboardingDraft) {
        // A lock still waiting for premium counts as wanted, so the draft shows it as chosen.
        draft.wantsAppLock = AppLockSettings.isEnabled || AppLockSettings.isWaitingForPremium
        draft.appLockRelock = AppLockSettings.relock
        draft.fillFromSaved(appModel)
        // A live plan's length comes before a pending one; when both are null the choice is quit
        // today.
        val days = appModel.quitPlan?.totalDays ?: appModel.pendingQuitPlanDays
        when (days) {
            null -> draft.plan = SetupPlanChoice.QUIT_TODAY
            28 -> draft.plan = SetupPlanChoice.FOUR_WEEKS
            42 -> draft.plan = SetupPlanChoice.SIX_WEEKS
            else -> {
                draft.plan = SetupPlanChoice.CUSTOM
                // Lengths that divide evenly into weeks are shown in weeks: 35 days gives 5 weeks,
                // while 30 days stays 30 days.
                draft.customLength = if (days % 7 == 0) PlanLength.of(days / 7, PlanLength.Unit.WEEKS) else PlanLength.of(days, PlanLength.Unit.DAYS)
            }
        }
    }
}
