package com.ixdetix.desktop.today

import androidx.compose.runtime.MutableState
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.PhotoInk
import com.ixdetix.desktop.photo.PhotoPicker
import com.ixdetix.domain.CravingTrigger
import com.ixdetix.domain.Milestone
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// State helpers and photo and dialog handlers for the Today screen.
private fun setIsShowingHealthTimeline(isShowingHealthTimeline: MutableState<Boolean>, value: Boolean) {isShowingHealthTimeline.value = value}

private fun isShowingCraving(isShowingCraving: MutableState<Boolean>): Boolean{return isShowingCraving.value}

private fun setIsShowingCraving(isShowingCraving: MutableState<Boolean>, value: Boolean) {isShowingCraving.value = value}

private fun newMilestone(newMilestone: MutableState<Milestone?>): Milestone? {return newMilestone.value}

private fun setNewMilestone(newMilestone: MutableState<Milestone?>, value: Milestone?) {newMilestone.value = value}

// Hero photo backdrop state.

private fun heroPhotoBackground(heroPhotoBackground: MutableState<Boolean>): Boolean {return heroPhotoBackground.value}

private fun setHeroPhotoBackground(
    heroPhotoBackground: MutableState<Boolean>,
    value: Boolean,
) {heroPhotoBackground.value = value}

private fun heroPhotoScrim(heroPhotoScrim: MutableState<Float>): Float {return heroPhotoScrim.value}

private fun setHeroPhotoScrim(heroPhotoScrim: MutableState<Float>, value: Float) {heroPhotoScrim.value = value}

private fun heroPhotoInk(heroPhotoInk: MutableState<PhotoInk>): PhotoInk {return heroPhotoInk.value}

private fun setHeroPhotoInk(heroPhotoInk: MutableState<PhotoInk>, value: PhotoInk) {heroPhotoInk.value = value}

private fun isEditingCaption(isEditingCaption: MutableState<Boolean>): Boolean {return isEditingCaption.value}

private fun setIsEditingCaption(isEditingCaption: MutableState<Boolean>, value: Boolean) {isEditingCaption.value = value}

// Picks and normalizes a photo on the IO dispatcher, then hands the result back on the main dispatcher.
internal fun CoroutineScope.pickPhoto(
    photoError: MutableState<String?>,
    isPhotoLoading: MutableState<Boolean>,
    appModel: AppModel,
) {
    // A leftover error from the previous pick is cleared before the new one starts.
    setPhotoError(photoError, null)
    setIsPhotoLoading(isPhotoLoading, true)
    // The picker runs on the IO dispatcher so blocking work in it does not stall the UI thread.
    launch(Dispatchers.IO) {
        val result = PhotoPicker.pickAndNormalize()
        // The result is applied on Main because it writes Compose state and the app model.
        withContext(Dispatchers.Main) {
            appModel.applyPickedPhoto(result, isPhotoLoading, photoError)
        }
    }
}

private fun reasonCaptionText(reasonCaptionText: MutableState<String>): String {return reasonCaptionText.value}

private fun setReasonCaptionText(reasonCaptionText: MutableState<String>, value: String) {reasonCaptionText.value = value}

private fun onCravingResult(
    appModel: AppModel,
    isShowingCraving: MutableState<Boolean>,
    beaten: Boolean,
    trigger: CravingTrigger?,
) {
    setIsShowingCraving(isShowingCraving, false)
    // The dialog closes either way, but only a beaten craving is recorded, and the trigger may be
    // null.
    if (beaten) appModel.recordCraving(trigger)
}

private fun onReasonCaptionSaved(
    appModel: AppModel,
    isEditingCaption: MutableState<Boolean>,
    it: String,
) {
    appModel.updateReasonCaption(it)
    setIsEditingCaption(isEditingCaption, false)
}

private fun onHeroScrimChanged(
    displayPrefs: Preferences,
    heroPhotoScrim: MutableState<Float>,
    it: Float,
) {
    setHeroPhotoScrim(heroPhotoScrim, it)
    // The value is also written to preferences so the chosen scrim is kept across launches.
    displayPrefs.putFloat(HERO_SCRIM_KEY, it)
}

private fun onHeroInkChanged(heroPhotoInk: MutableState<PhotoInk>, it: PhotoInk) {
    // The on-screen ink and the saved ink are updated together so they stay the same.
    setHeroPhotoInk(heroPhotoInk, it)
    PhotoInk.save(it)
}

/**
 * Renaming this key leaves values already stored under the old name unread.
 */
private const val HERO_SCRIM_KEY = "heroPhotoScrim"
