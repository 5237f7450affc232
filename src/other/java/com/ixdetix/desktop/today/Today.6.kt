package com.ixdetix.desktop.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.PhotoInk
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.Theme
import com.ixdetix.domain.Habit
import com.ixdetix.domain.NicotineReplacement
import com.ixdetix.format.i18n.t
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope

// Hero column of the Today screen: forecast, craving button, reason photo controls,
// the finish-setup card and the health milestones card. Scrolls on its own only in wide layouts.
@Composable
private fun TodayHeroColumn(
    appModel: AppModel,
    scope: CoroutineScope,
    displayPrefs: Preferences,
    isShowingShare: MutableState<Boolean>,
    heroPhotoBackground: MutableState<Boolean>,
    heroPhotoScrim: MutableState<Float>,
    heroPhotoInk: MutableState<PhotoInk>,
    isEditingCaption: MutableState<Boolean>,
    isShowingCraving: MutableState<Boolean>,
    isPhotoLoading: MutableState<Boolean>,
    photoError: MutableState<String>,
    isShowingHealthTimeline: MutableState<Boolean>,
    pickPhoto: () -> Unit,
    modifier: Modifier,
    isWide: Boolean,
) {
    val heroScroll = rememberScrollState()
    Column(
        modifier = if (isWide) modifier.verticalScroll(heroScroll) else modifier,
        verticalArrangement = Arrangement.spacedBy(
            24.dp,
            if (isWide) Alignment.CenterVertically else Alignment.Top,
        ),
    ) {
        val forecast = appModel.forecast()
        if (forecast != null) {
            ForecastHero(
                forecast,
                appModel.lifetimeGoalYears(),
                remember { { isShowingShare.value = true } },
                if (heroPhotoBackground.value) appModel.photoBytes else null,
                heroPhotoScrim.value,
                heroPhotoInk.value,
                appModel.reasonCaption,
                remember { { isEditingCaption.value = true } },
            )
            // The craving button appears only once a forecast exists; until then the placeholder
            // text shows instead.
            PrimaryButton(
                t("I'm having a craving"),
                onClick = remember { { isShowingCraving.value = true } },
            )
        } else {
            Text(t("Setting things up\u2026"), color = Theme.textSecondary)
        }

        ReasonPhotoControls(
            appModel.photoBytes != null,
            isPhotoLoading.value,
            photoError.value,
            remember(scope, appModel) { pickPhoto },
            heroPhotoScrim.value,
            remember(displayPrefs) {
                { value: Float ->
                    heroPhotoScrim.value = value
                    // The scrim is stored under "heroPhotoScrim" and survives restarts; the ink
                    // choice below only updates state.
                    displayPrefs.putFloat("heroPhotoScrim", value)
                }
            },
            heroPhotoInk.value,
            remember { { value: PhotoInk -> heroPhotoInk.value = value } },
        )

        if (appModel.isFinishSetupShowing) {
            FinishSetupCard(appModel)
        }

        HealthMilestonesCard(
            appModel.ledger.totalSmokeFreeDays,
            appModel.capabilities.allowsHealthTimeline,
            appModel.moneySaved(),
            appModel.ledger.allCravings.beaten,
            remember(appModel) {
                {
                    // The timeline is a paid feature; otherwise offer the upgrade.
                    if (appModel.capabilities.allowsHealthTimeline) {
                        isShowingHealthTimeline.value = true
                    } else {
                        appModel.requestUpgrade(source = "today_locked")
                    }
                }
            },
        )
    }
}

private fun onTodayCountChange(todayCount: MutableDoubleState, value: Double) {
    todayCount.doubleValue = value
}

private fun minutesAvoidedToday(appModel: AppModel, count: Double): Double =
    appModel.minutesAvoidedToday(count)

private fun onTodayExtraChange(todayExtras: MutableState<Map<Habit, Double>>, habit: Habit, value: Double) {
    // Adding a pair builds a new map, replacing any existing value for that habit, so the state
    // sees a new value and recomposes.
    todayExtras.value = todayExtras.value + (habit to value)
}

private fun onTodayReplacementChange(
    todayReplacements: MutableState<Map<NicotineReplacement, Double>>,
    kind: NicotineReplacement,
    value: Double,
) {
    // A new map is built each time; each kind keeps one entry.
    todayReplacements.value = todayReplacements.value + (kind to value)
}
