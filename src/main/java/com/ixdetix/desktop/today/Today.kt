/*
 * Builds the desktop Today screen from two panes: a hero pane with the forecast, reason photo and
 * caption, and a check-in pane with today's counts, the quit plan and milestone notes. TodayScreen
 * remembers the shared screen state as MutableState objects and passes them down to
 * TodayHeroColumn and TodayColumn, which read them and write back through small handlers. Each
 * dialog is shown by setting a boolean state, and its dismiss or done callback clears it, which
 * removes the dialog from composition. Counts are seeded from AppModel, re-seeded by
 * LaunchedEffect whenever the day's reading changes, and handed back to AppModel.logToday on Save.
 * Photo picking runs on the IO dispatcher and its result is applied on the main dispatcher, while
 * scrim and ink choices are written to preferences as they change.
 */
package com.ixdetix.desktop.today

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.AdaptiveTwoColumn
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.CheckInCountdownSettings
import com.ixdetix.desktop.CigaretteCountStepper
import com.ixdetix.desktop.HeroWinBackView
import com.ixdetix.desktop.PhotoInk
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.ReplacementCountSettings
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.image.DesktopImageNormalizationResult
import com.ixdetix.desktop.photo.PhotoPicker
import com.ixdetix.desktop.photo.rememberDecodedPhoto
import com.ixdetix.desktop.plan.QuitPlanDialog
import com.ixdetix.desktop.plan.QuitPrepCard
import com.ixdetix.desktop.rememberMinuteTick
import com.ixdetix.desktop.share.ShareCard
import com.ixdetix.desktop.share.ShareCardDialog
import com.ixdetix.desktop.wantsTwoColumns
import com.ixdetix.domain.CravingTrigger
import com.ixdetix.domain.DayKey
import com.ixdetix.domain.Forecast
import com.ixdetix.domain.Habit
import com.ixdetix.domain.Milestone
import com.ixdetix.domain.MilestoneEvaluator
import com.ixdetix.domain.NicotineReplacement
import com.ixdetix.domain.NotificationPlanningPolicy
import com.ixdetix.domain.QuitPlan
import com.ixdetix.domain.QuitPrep
import com.ixdetix.format.Format
import com.ixdetix.format.PlanLines
import com.ixdetix.format.i18n.t
import java.time.Instant
import java.time.ZoneId
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Today: the day's counts, the craving, quit plan, caption, share and health timeline dialogs, and a two-column
 * layout of the hero pane and the progress pane.
 */
@Composable
fun TodayScreen(appModel: AppModel, onSeeJourney: () -> Unit) {
    // Today's cigarette count, seeded from the model's starting count.
    val todayCount = remember { mutableDoubleStateOf(appModel.startingTodayCount()) }
    // Counts for the profile's extra habits. It starts empty and is filled by the LaunchedEffect
    // below, so the first frame shows only the single count row.
    val todayExtras = remember { mutableStateOf<Map<Habit, Double>>(emptyMap()) }
    // Nicotine replacement use today, keyed by replacement.
    val todayReplacements = remember { mutableStateOf<Map<NicotineReplacement, Double>>(emptyMap()) }
    // Read on each composition and used as an effect key, so a new ledger object restarts both the
    // replacement effect and the extras effect.
    val ledger = appModel.ledger
    // Replacement counts are reloaded from the model whenever the ledger changes, which replaces
    // any unsaved replacement stepper edits.
    LaunchedEffect(ledger) { todayReplacements.value = appModel.todayReplacements() }
    // Tracked extras follow the profile's list and are re-read on each new reading or ledger change.
    LaunchedEffect(appModel.profile?.extras, appModel.effectiveTodayCigarettes(), ledger) {
        // Today's count per tracked extra habit.
        todayExtras.value = (appModel.profile?.extras ?: emptyList()).associate { it.habit to appModel.effectiveTodayCount(it.habit) }
    }
    // Re-seed the count whenever the day's reading or its plan-target flag changes.
    LaunchedEffect(appModel.effectiveTodayCigarettes(), appModel.todayCountIsPlanTarget) {
        // This overwrites any unsaved stepper edit. Example: with a plan target of 8 and nothing
        // logged, the count is seeded at 8; once hasLoggedToday is true the flag is false, and the
        // count is re-seeded from the day's reading instead.
        todayCount.doubleValue = appModel.startingTodayCount()
    }
    // Message from the last failed photo pick. Null hides the error line under the photo controls.
    val photoError = remember { mutableStateOf<String?>(null) }
    // True from the moment a pick starts until handlePhotoResult runs. While it is true, the photo
    // controls show only a spinner.
    val isPhotoLoading = remember { mutableStateOf(false) }
    // Each of the four isShowing flags below controls one dialog: true composes the dialog, and
    // that dialog's dismiss or done callback sets the flag back to false.
    val isShowingQuitPlan = remember { mutableStateOf(false) }
    val isShowingShare = remember { mutableStateOf(false) }
    val isShowingHealthTimeline = remember { mutableStateOf(false) }
    val isShowingCraving = remember { mutableStateOf(false) }
    if (isShowingCraving.value) {
        // Finishing the dialog always hides it, but only a resisted craving is recorded, together
        // with its trigger, which may be null.
        CravingDialog(
            photoBytes = appModel.photoBytes,
            reason = appModel.reasonCaption,
            onDone = { resisted: Boolean, trigger: CravingTrigger? ->
                onCravingResult(appModel, isShowingCraving, resisted, trigger)
            },
        )
    }
    // The most notable milestone from the last save. It shows as a note in the check-in column
    // until dismissed, and the next save replaces it, possibly with null.
    val newMilestone = remember { mutableStateOf<Milestone?>(null) }

    // Display prefs (persisted across launches) for the hero-photo controls.
    val scope = rememberCoroutineScope()
    // Java Preferences node for display settings under the current OS user's root. It is
    // remembered so the node is looked up once while the screen stays composed.
    val displayPrefs = remember { Preferences.userRoot().node("com/ixdetix/desktop/display") }
    // Whether the photo is drawn behind the hero. It defaults to true when the key has never been
    // written; when false, the hero uses the tinted card even if a photo exists.
    val heroPhotoBackground = remember { mutableStateOf(displayPrefs.getBoolean("heroPhotoBackground", true)) }
    // Veil strength read with a 0.5 default. ForecastHero clamps it to 0..1 before using it.
    val heroPhotoScrim = remember { mutableStateOf(displayPrefs.getFloat(HERO_SCRIM_KEY, 0.5f)) }
    // Ink colour for text drawn over the hero photo.
    val heroPhotoInk = remember { mutableStateOf(PhotoInk.current()) }
    // True while the caption dialog is open. Save and Clear both set it back to false after
    // updating the caption.
    val isEditingCaption = remember { mutableStateOf(false) }

    if (isShowingQuitPlan.value) {
        QuitPlanDialog(appModel, onDismiss = { isShowingQuitPlan.value = false })
    }
    // The typed text lives inside ReasonCaptionDialog. Clear stores null, while Save stores the
    // text exactly as typed, even when it is blank.
    if (isEditingCaption.value) {
        ReasonCaptionDialog(
            initial = appModel.reasonCaption ?: "",
            onSave = { caption -> onReasonCaptionSaved(appModel, isEditingCaption, caption) },
            onClear = {
                appModel.updateReasonCaption(null)
                isEditingCaption.value = false
            },
            onDismiss = { isEditingCaption.value = false },
        )
    }
    if (isShowingShare.value) {
        // The card choices come from the forecast's recovered years (0.0 before a forecast
        // exists), the lifetime goal and the total smoke-free days. They are recomputed on each
        // recomposition while the dialog is open.
        val cards = ShareCard.available(
            appModel.forecast()?.recoveredYears ?: 0.0,
            appModel.lifetimeGoalYears(),
            appModel.ledger.totalSmokeFreeDays,
        )
        ShareCardDialog(cards, onDismiss = { isShowingShare.value = false })
    }
    if (isShowingHealthTimeline.value) {
        HealthTimelineDialog(
            totalSmokeFreeDays = appModel.ledger.totalSmokeFreeDays,
            smokeFreeDaysAscending = appModel.ledger.smokeFreeDaysAscending,
            onDismiss = { isShowingHealthTimeline.value = false },
        )
    }

    // The leading column holds the hero photo pane, the trailing column today's counts, quit plan and milestones.
    // The whole screen scrolls as one, so the panes are laid out as in a narrow window; during the
    // tour the scroll follows the step.
    val todayScroll = rememberScrollState()
    // May be null. The effect below passes it to scrollForTourStep as it is, and the craving
    // button checks it with a safe call.
    val tour = LocalTour.current
    val toured = remember { mutableStateOf(false) }
    // Y offset of this screen's container in root coordinates, in pixels. The onGloballyPositioned
    // callback keeps it current, and it is handed to the tour scroll.
    val containerTop = remember { mutableStateOf(0f) }
    BoxWithConstraints(Modifier.onGloballyPositioned { containerTop.value = it.positionInRoot().y }) {
        val isTwoColumns = wantsTwoColumns()
        // Viewport height in pixels, taken from the incoming maximum height constraint.
        val viewport = constraints.maxHeight.toFloat()
        val density = LocalDensity.current.density
        // Runs again whenever the tour step or the layout mode changes. A new run cancels a scroll
        // still in progress from the previous one.
        LaunchedEffect(tour?.step, isTwoColumns) {
            scrollForTourStep(tour, todayScroll, viewport, density, isTwoColumns, toured, containerTop)
        }
        // Both panes get isWide = false, so neither adds its own verticalScroll inside
        // todayScroll, and the shared scroll state moves the whole screen.
        AdaptiveTwoColumn(scrollState = todayScroll, primary = {
            TodayHeroColumn(
                appModel, scope, displayPrefs, isShowingShare, heroPhotoBackground, heroPhotoScrim, heroPhotoInk,
                isEditingCaption, isShowingCraving, isPhotoLoading, photoError, isShowingHealthTimeline,
                { scope.pickPhoto(photoError, isPhotoLoading, appModel) }, Modifier, false,
            )
        }) {
            TodayColumn(
                appModel, todayCount, newMilestone, todayExtras, todayReplacements, isShowingQuitPlan, onSeeJourney,
                Modifier, false,
            )
        }
    }
}

// The hero card: the decoded photo with its veil (or a tinted card without a photo),
// the win-back view, the caption edit row and the share link.
@Composable
private fun ForecastHero(
    forecast: Forecast,
    goalYears: Double,
    onShare: () -> Unit,
    backgroundPhoto: ByteArray?,
    photoVeil: Float,
    photoInk: PhotoInk,
    photoCaption: String?,
    onEditCaption: () -> Unit,
) {
    // Both branches have the same structure. With a decoded photo, the win-back view and caption
    // are overlaid on a fixed-height image; without one, they are stacked in a tinted card. The
    // share link follows either way.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Any null result from decoding, whatever its cause, selects the tinted card in the else
        // branch.
        val photo = rememberDecodedPhoto(backgroundPhoto)
        if (photo != null) {
            // A photo backdrop for the hero card, cropped to fill, with a veil gradient so the
            // win-back view and the caption read over it. The veil setting strengthens it.
            val v = photoVeil.coerceIn(0f, 1f)
            // Each stop's alpha grows linearly with the veil. At v = 0.5 the top is 0.675, the
            // hero band 0.45, the middle 0.16 and the bottom 0.69; at v = 1 they reach 0.80, 0.56,
            // 0.27 and 0.83. The middle stays the lightest, so the photo shows between the
            // win-back text and the caption.
            val tintTop = 0.55f + 0.25f * v
            val tintHero = 0.34f + 0.22f * v
            val tintMid = 0.05f + 0.22f * v
            val tintLow = 0.55f + 0.28f * v
            // The height scales with the font scale so enlarged text still fits. At a scale of
            // 1.25 the hero is 550dp tall.
            val heroHeight = 440.dp * LocalDensity.current.fontScale
            Box(
                modifier = Modifier.fillMaxWidth().height(heroHeight).clip(Theme.cardShape),
            ) {
                // Crop fills the box at any aspect ratio by cutting edges rather than
                // letterboxing. The clip on the parent keeps the image inside the card's shape.
                Image(
                    bitmap = photo,
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                )
                // All four gradient stops use the ink's veil colour; only the alpha changes. The
                // stops sit at 0, 0.46, 0.62 and 1 of the hero height.
                Box(
                    modifier =
                        Modifier.matchParentSize()
                            .background(
                                Brush.verticalGradient(
                                    0f to photoInk.veil.copy(alpha = tintTop),
                                    0.46f to photoInk.veil.copy(alpha = tintHero),
                                    0.62f to photoInk.veil.copy(alpha = tintMid),
                                    1f to photoInk.veil.copy(alpha = tintLow),
                                ),
                            ),
                )
                Box(
                    modifier = Modifier.align(Alignment.TopStart).padding(24.dp),
                ) {
                    // Passing the ink lets the win-back text be coloured for the veil. The tinted
                    // branch passes null instead.
                    HeroWinBackView(forecast.recoveredYears, goalYears, photoInk = photoInk)
                }
                // The whole caption row is a single button. Its screen-reader name comes from
                // heroCaptionDescription, and the edit icon has a null description, so the icon
                // adds nothing to that name.
                Row(
                    modifier =
                        Modifier.align(Alignment.BottomStart)
                            .padding(24.dp)
                            .fillMaxWidth()
                            .clickable(
                                role = Role.Button,
                                onClickLabel = t("Edit the words shown on your photo"),
                                onClick = onEditCaption,
                            )
                            .semantics {
                                heroCaptionDescription(photoCaption)
                            },
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = photoCaption ?: t("Why you're doing this"),
                        modifier = Modifier.weight(1f, fill = false),
                        color = photoInk.text,
                        fontSize = 21.sp,
                        fontFamily = FontFamily.Serif,
                    )
                    Icon(
                        Icons.Filled.Edit,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = photoInk.secondaryText,
                    )
                }
            }
        } else {
            // Without a photo, a lightly tinted accent card holds the same win-back view and
            // caption row, drawn with theme colours instead of an ink.
            Column(
                modifier =
                    Modifier.fillMaxWidth()
                        .clip(Theme.cardShape)
                        .background(Theme.accent.copy(alpha = 0.10f))
                        .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                HeroWinBackView(forecast.recoveredYears, goalYears, photoInk = null)
                Row(
                    modifier =
                        Modifier.fillMaxWidth()
                            .clickable(
                                role = Role.Button,
                                onClickLabel = t("Edit the words shown on your photo"),
                                onClick = onEditCaption,
                            )
                            .semantics {
                                heroCaptionDescription(photoCaption)
                            },
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = photoCaption ?: t("Why you're doing this"),
                        modifier = Modifier.weight(1f, fill = false),
                        color = Theme.textPrimary,
                        fontSize = 21.sp,
                        fontFamily = FontFamily.Serif,
                    )
                    Icon(
                        Icons.Filled.Edit,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Theme.textSecondary,
                    )
                }
            }
        }
        // The share link sits at the foot of the hero.
        TextLinkButton(t("Share your progress"), onShare)
    }
}


// Swatch painted in the other ink; clicking it switches to that ink.
@Composable
private fun InkToggle(ink: PhotoInk, onInkChange: (PhotoInk) -> Unit) {
    // The swatch previews the ink it switches to: its fill is that ink's veil, and its "Aa" uses
    // that ink's text colour.
    val next = if (ink == PhotoInk.LIGHT) PhotoInk.DARK else PhotoInk.LIGHT
    // stateDescription reports the current ink's enum name, not the ink a click would switch to.
    Box(
        modifier = Modifier
            .size(34.dp, 26.dp)
            .clip(RoundedCornerShape(7.dp))
            .background(next.veil)
            .border(1.dp, Theme.divider, RoundedCornerShape(7.dp))
            .clickable(role = Role.Button) { onInkChange(next) }
            .semantics { stateDescription = ink.name },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = t("Aa"),
            color = next.text,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}


// Reason-photo controls: a spinner while loading, a row with scrim slider and ink toggle
// once a photo is set, otherwise a card that invites picking one.
@Composable
fun ReasonPhotoControls(
    hasPhoto: Boolean,
    isLoading: Boolean,
    errorText: String?,
    onPick: () -> Unit,
    scrim: Float,
    onScrimChange: (Float) -> Unit,
    ink: PhotoInk,
    onInkChange: (PhotoInk) -> Unit,
) {
    // Branch order matters: loading is checked first, so the spinner replaces the slider row even
    // when a photo is already set. The error line below shows under whichever branch is drawn.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when {
            isLoading -> Box(modifier = Modifier.fillMaxWidth().height(56.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Theme.accent)
            }
            hasPhoto -> Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The icons at each end swap with the ink. With LIGHT, the light icon sits left of
                // the slider and the dark icon right of it; with DARK, they are reversed.
                Icon(imageVector = if (ink == PhotoInk.LIGHT) Icons.Filled.LightMode else Icons.Filled.DarkMode,
                    contentDescription = null, modifier = Modifier.size(18.dp), tint = Theme.textSecondary)
                // Scrim strength over the photo, from none to full.
                Slider(
                    value = scrim,
                    onValueChange = onScrimChange,
                    valueRange = 0f..1f,
                    colors = SliderDefaults.colors(
                        thumbColor = Theme.accent,
                        activeTrackColor = Theme.accent,
                        inactiveTrackColor = Theme.divider,
                    ),
                    modifier = Modifier.weight(1f).semantics {
                        contentDescription = t("Photo dimming")
                    },
                )
                Icon(imageVector = if (ink == PhotoInk.LIGHT) Icons.Filled.DarkMode else Icons.Filled.LightMode,
                    contentDescription = null, modifier = Modifier.size(18.dp), tint = Theme.textSecondary)
                // onInkChange always receives the other ink, so each click flips between LIGHT and
                // DARK.
                InkToggle(ink, onInkChange)
                // Reopens the picker to replace the current photo. This icon carries its own
                // screen-reader name because it is a standalone button.
                Icon(imageVector = Icons.Filled.AddAPhoto, contentDescription = t("Change your reason photo"),
                    modifier = Modifier.size(20.dp).clickable(role = Role.Button, onClick = onPick), tint = Theme.accent)
            }
            else -> Column(modifier = Modifier.fillMaxWidth().clip(Theme.cardShape).background(Theme.cardBackground)
                    .clickable(role = Role.Button, onClick = onPick).padding(horizontal = 20.dp, vertical = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Empty state: the whole card is the pick button, so the icon carries no
                // description of its own.
                Icon(imageVector = Icons.Filled.AddAPhoto, contentDescription = null, modifier = Modifier.size(30.dp), tint = Theme.accent)
                Text(t("Add a photo of your reason"), color = Theme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(t("Someone, something, or a note to yourself."), color = Theme.textSecondary, fontSize = 12.sp, textAlign = TextAlign.Center)
            }
        }
        // Shown in the warm colour. handlePhotoResult sets it from a failed result, and pickPhoto
        // clears it on the next attempt.
        if (errorText != null) Text(errorText, color = Theme.warm, fontSize = 12.sp)
    }
}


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
    photoError: MutableState<String?>,
    isShowingHealthTimeline: MutableState<Boolean>,
    pickPhoto: () -> Unit,
    modifier: Modifier,
    isWide: Boolean,
) {
    // Remembered even when it is not attached, so its position survives a switch between the
    // narrow and wide layouts.
    val heroScroll = rememberScrollState()
    // A wide layout centres the cards vertically in their own scroll; a narrow one stacks them
    // from the top inside the screen scroll.
    Column(
        modifier = if (isWide) modifier.verticalScroll(heroScroll) else modifier,
        verticalArrangement = Arrangement.spacedBy(
            24.dp,
            if (isWide) Alignment.CenterVertically else Alignment.Top,
        ),
    ) {
        // Read on each composition. While it is null, the hero and the craving button are replaced
        // by the placeholder text.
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
            // During the tour's craving step the button opens the tour's own craving.
            val tour = LocalTour.current
            // The click lambda is keyed on the tour object and reads tour.step only when clicked,
            // so it follows step changes without being rebuilt.
            PrimaryButton(
                t("I'm having a craving"),
                modifier = Modifier.tourSpot(TourSpot.CRAVING),
                onClick = remember(tour) {
                    { if (tour?.step == TourStep.CRAVING) tour.openCraving() else isShowingCraving.value = true }
                },
            )
        } else {
            Text(t("Setting things up\u2026"), color = Theme.textSecondary)
        }

        // The pick lambda is kept from the first composition until scope or appModel changes. The
        // scrim callback updates the state and writes the preference on every slider move, so the
        // next launch reads the last value dragged to.
        ReasonPhotoControls(
            appModel.photoBytes != null,
            isPhotoLoading.value,
            photoError.value,
            remember(scope, appModel) { pickPhoto },
            heroPhotoScrim.value,
            remember(displayPrefs) {
                { value: Float ->
                    heroPhotoScrim.value = value
                    // The scrim is stored under "heroPhotoScrim" and survives restarts, and so
                    // is the ink choice below.
                    displayPrefs.putFloat(HERO_SCRIM_KEY, value)
                }
            },
            heroPhotoInk.value,
            remember { { value: PhotoInk -> onHeroInkChanged(heroPhotoInk, value) } },
        )

        if (appModel.isFinishSetupShowing) {
            FinishSetupCard(appModel)
        }

        // The click lambda is kept per appModel and checks the capability when clicked rather than
        // when composed. With the timeline allowed it opens the dialog; otherwise it sends an
        // upgrade request tagged "today_locked".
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

/** Whether today's count starts at the plan's target: true while today is unlogged under a plan. */
internal val AppModel.todayCountIsPlanTarget: Boolean
    get() = !hasLoggedToday && todayQuitTarget() != null

/** Where today's count starts: the plan's target while it applies, else the day's reading. */
internal fun AppModel.startingTodayCount(): Double =
    if (todayCountIsPlanTarget) todayQuitTarget() ?: 0.0 else effectiveTodayCigarettes()

/**
 * Writes the new count straight into the state, with no range check at this point.
 */
private fun onTodayCountChange(todayCount: MutableDoubleState, value: Double) {
    todayCount.doubleValue = value
}

/**
 * Forwards to the model. TodayColumn calls this with the live stepper count, so the
 * avoided-minutes note tracks edits before Save.
 */
private fun minutesAvoidedToday(appModel: AppModel, count: Double): Double =
    appModel.minutesAvoidedToday(count)

/**
 * Map plus pair returns a new map with that habit's value replaced or added. The state therefore
 * receives a new instance, and its readers recompose.
 */
private fun onTodayExtraChange(todayExtras: MutableState<Map<Habit, Double>>, habit: Habit, value: Double) {
    todayExtras.value = todayExtras.value + (habit to value)
}

private fun onTodayReplacementChange(
    todayReplacements: MutableState<Map<NicotineReplacement, Double>>,
    kind: NicotineReplacement,
    value: Double,
) {
    // Uses the same copy-and-replace as the extras: each change produces a new map keyed by
    // replacement kind.
    todayReplacements.value = todayReplacements.value + (kind to value)
}


// Today's check-in cards. On a wide window this column scrolls on its own and centres its cards.
@Composable
private fun TodayColumn(
    appModel: AppModel,
    todayCount: MutableDoubleState,
    newMilestone: MutableState<Milestone?>,
    todayExtras: MutableState<Map<Habit, Double>>,
    todayReplacements: MutableState<Map<NicotineReplacement, Double>>,
    isShowingQuitPlan: MutableState<Boolean>,
    onSeeLog: () -> Unit,
    modifier: Modifier,
    isWide: Boolean,
) {
    // Only a wide layout attaches this scroll. TodayScreen passes false, which leaves scrolling to
    // the screen.
    val columnScroll = rememberScrollState()
    val scrolling =
        if (isWide) modifier.verticalScroll(columnScroll) else modifier
    // Alignment.Top.takeUnless { isWide } yields Top when narrow and null when wide, and the elvis
    // operator turns that null into CenterVertically.
    Column(
        modifier = scrolling,
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.Top.takeUnless { isWide } ?: Alignment.CenterVertically),
        horizontalAlignment = Alignment.Start,
    ) {
        TodayPanel(appModel, onSeeLog)
        // Read once for the plan card. The prep card below reads visibleQuitPlan again.
        val plan = appModel.visibleQuitPlan
        QuitPlanCard(
            plan,
            appModel.todayKey(),
            todayCount.doubleValue,
            appModel.hasLoggedToday,
            onOpen = { isShowingQuitPlan.value = true },
            isLocked = !appModel.capabilities.allowsQuitPlan,
        )
        // The prep card appears only when a plan is visible and QuitPrep.day returns a day for
        // today; if either is null, the card is skipped.
        appModel.visibleQuitPlan?.let { QuitPrep.day(it, appModel.todayKey())?.let { day -> QuitPrepCard(day) } }
        newMilestone.value?.let { milestone ->
            MilestoneNote(milestone, onDismiss = { newMilestone.value = null })
        }
        // The onSave order matters: logToday runs first, then the model's lastMilestones are read
        // for the note, and only after that are they cleared. Clearing first would hand an empty
        // list to mostNotable.
        CheckInCard(
            count = todayCount.doubleValue,
            onCountChange = { todayCount.doubleValue = it },
            hasLoggedToday = appModel.hasLoggedToday,
            minutesAvoided = { count -> minutesAvoidedToday(appModel, count) },
            onSave = {
                appModel.logToday(todayCount.doubleValue, todayExtras.value, todayReplacements.value)
                newMilestone.value = MilestoneEvaluator.mostNotable(appModel.lastMilestones)
                appModel.clearLastMilestones()
            },
            isPlanTarget = appModel.todayCountIsPlanTarget,
            planTarget = appModel.todayQuitTarget() ?: 0.0,
            countdownReminderTime = appModel.settings.dailyReminderTime.takeIf { CheckInCountdownSettings.isEnabled() },
            extraCounts = todayExtras.value,
            onExtraChange = { habit, value -> todayExtras.value = todayExtras.value + (habit to value) },
            replacementCounts = todayReplacements.value.takeIf { ReplacementCountSettings.isEnabled },
            onReplacementChange = { kind, value ->
                todayReplacements.value = todayReplacements.value + (kind to value)
            },
        )
    }
}


// This file shows part of the Today screen's top-level declarations: semantics
// descriptions for the hero and ink toggle, and the reason-caption dialog's
// save, button-row and text-field content. The members used here, declared in
// other parts, are:
//   private fun reasonCaptionText(text: MutableState<String>): String
//   private fun setReasonCaptionText(text: MutableState<String>, s: String)

/**
 * Screen-reader name for the "your reason" hero: the reason itself, or the invitation
 * when no caption has been written.
 */
private fun SemanticsPropertyReceiver.heroCaptionDescription(caption: String?) {
    // Example: a null caption gives "Your reason: Why you're doing this", which matches the text
    // the row shows.
    val shown = caption ?: t("Why you're doing this")
    contentDescription = t("Your reason: %1\$s", shown)
}

// ── The ink toggle

/** Tells screen readers which ink the text over the photo uses. */
private fun SemanticsPropertyReceiver.inkDescription(ink: PhotoInk) {
    contentDescription = if (ink == PhotoInk.LIGHT) t("Text over the photo: light") else t("Text over the photo: dark")
}

// ── The one-place dimmer

private fun SemanticsPropertyReceiver.dimPhotoDescription() {
    contentDescription = t("Dim the photo")
}

// ── Your reason caption

/** Save the reason caption by handing the typed text to the callback. */
@Composable
private fun ReasonCaptionSaveButton(
    onSave: (String) -> Unit,
    text: MutableState<String>,
) {
    // Read the state only at click time, not while composing what the button looks like, so
    // the read can't register an observation.
    val save = remember(onSave) { { onSave(reasonCaptionText(text)) } }
    TextLinkButton(t("Save"), save)
}

/** The dismiss-side buttons: Clear calls [onClear], Cancel calls [onDismiss]. */
@Composable
private fun ReasonCaptionDialogButtons(
    onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        TextLinkButton(
            text = t("Clear"),
            onClick = onClear,
        )
        TextLinkButton(
            text = t("Cancel"),
            onClick = onDismiss,
        )
    }
}

/** The caption field, with a line of guidance above it. */
@Composable
private fun ReasonCaptionDialogField(text: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            text = t("A few words for the moments that get hard. Leave it blank for the standard line."),
            color = Theme.textSecondary,
            fontSize = 13.sp,
        )
        // The field shows and edits the dialog's own text state rather than the model's caption,
        // so nothing is stored until Save. singleLine keeps the caption to one line.
        OutlinedTextField(
            value = reasonCaptionText(text),
            onValueChange = remember { { value -> setReasonCaptionText(text, value) } },
            placeholder = {
                Text(
                    text = t("One sentence you'd thank yourself for later."),
                    fontSize = 14.sp,
                )
            },
            singleLine = true,
        )
    }
}


/**
 * The quit-plan card: with a plan, the days to the quit day and how today stands against its
 * limit; without one, or while locked, the invitation to make one. [onOpen] opens the plan.
 */
@Composable
private fun QuitPlanCard(
    plan: QuitPlan?,
    today: DayKey,
    todayCount: Double,
    hasLoggedToday: Boolean,
    onOpen: () -> Unit,
    isLocked: Boolean,
) {
    Card(Modifier.fillMaxWidth()) {
        Text(t("Your walk down"), color = Theme.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // A locked plan shows the invitation even when a plan exists. Its button calls onOpen, the
        // same handler as "See your plan".
        if (plan == null || isLocked) {
            Text(
                t("Walk down to zero at a pace you pick. You choose the length, and the app holds the schedule."),
                color = Theme.textSecondary,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 4.dp, bottom = 14.dp),
            )
            PrimaryButton(t("Make a plan"), onClick = onOpen)
        } else {
            // Math.rint rounds half to even, so a target of 2.5 gives a limit of 2 and 3.5 gives
            // 4. The logged count below is rounded the same way.
            val limit = Math.rint(plan.target(today)).toInt()
            Text(
                PlanLines.daysToGo(plan.daysRemaining(today), Format.fullDayLabel(plan.endDay)),
                color = Theme.accentInk,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = 2.dp, bottom = 10.dp),
            )
            // Before logging, only the limit is shown. After logging, the rounded count is
            // compared with the limit; for example, 4.6 cigarettes against a target of 5.2 is
            // passed as 5 against 5.
            Text(
                if (hasLoggedToday) PlanLines.planCardStanding(Math.rint(todayCount).toInt(), limit)
                else t("Today: limit %1\$d.", limit),
                color = Theme.textSecondary,
                fontSize = 14.sp,
            )
            TextLinkButton(t("See your plan"), onOpen)
        }
    }
}

/** The dialog for the words shown on the reason photo: Save, Clear or Cancel. */
@Composable
private fun ReasonCaptionDialog(
    initial: String,
    onSave: (String) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no key, so initial is read only when the dialog enters composition. Because the
    // dialog leaves composition when closed, each opening starts from the current caption.
    val text = remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { ReasonCaptionSaveButton(onSave, text) },
        dismissButton = { ReasonCaptionDialogButtons(onClear, onDismiss) },
        title = TodayLambdas.whyLambda,
        text = { ReasonCaptionDialogField(text) },
        containerColor = Theme.background,
    )
}

/** Today's check-in: the count steppers, the minutes-avoided line and Save. */
@Composable
fun CheckInCard(
    count: Double,
    onCountChange: (Double) -> Unit,
    hasLoggedToday: Boolean,
    minutesAvoided: (Double) -> Double,
    onSave: () -> Unit,
    isPlanTarget: Boolean = false,
    planTarget: Double = 0.0,
    countdownReminderTime: String? = null,
    extraCounts: Map<Habit, Double>? = emptyMap(),
    onExtraChange: ((Habit, Double) -> Unit)? = { _, _ -> },
    replacementCounts: Map<NicotineReplacement, Double>? = null,
    onReplacementChange: ((NicotineReplacement, Double) -> Unit)? = { _, _ -> },
) {
    // Computed from the live count, so the note below updates as the stepper moves, before
    // anything is saved.
    val avoided = minutesAvoided(count)
    val nowMillis = rememberMinuteTick()
    // Recomputed when the minute ticks or the reminder time or logged state changes.
    val countdown = remember(nowMillis, countdownReminderTime, hasLoggedToday) {
        NotificationPlanningPolicy.pendingReminderToday(
            Instant.ofEpochMilli(nowMillis),
            countdownReminderTime,
            ZoneId.systemDefault().id,
            hasLoggedToday,
        )?.let { Format.checkInCountdown((it.toEpochMilli() - nowMillis) / 60000.0) }
    }
    // Under a plan target, the title names the cap, formatted by Format.count.
    val title: String =
        if (isPlanTarget) t("Today: %1\$s at most", Format.count(planTarget)) else t("Today")
    // The first match wins: logged, then plan target (no subtitle), then more than half a minute
    // from the usual (no subtitle). Only an unlogged day with no plan target, within ±0.5 minutes
    // of the usual, gets the "Your usual" line.
    val subtitle: String? =
        if (hasLoggedToday) t("Logged. Change today's count any time.")
        else if (isPlanTarget) null
        else if (Math.abs(avoided) > 0.5) null
        else t("Your usual. A plan brings this down for you.")
    // Null extras and null callbacks are replaced with empty defaults here. Null replacement
    // counts are passed through unchanged, because null hides that section.
    Card {
        CheckInCardContent(
            title,
            subtitle,
            countdown,
            extraCounts ?: emptyMap(),
            count,
            onCountChange,
            onExtraChange ?: { _, _ -> },
            replacementCounts,
            onReplacementChange ?: { _, _ -> },
            avoided,
            hasLoggedToday,
            onSave,
        )
    }
}

/**
 * Lays out the check-in body in this order: heading, subtitle or spacer, countdown, steppers,
 * replacement rows, the minutes note and the save button. It keeps no state of its own, and every
 * change leaves through the callbacks.
 */
@Composable
private fun CheckInCardContent(
    heading: String,
    subtitle: String?,
    countdown: String?,
    extraLogged: Map<Habit, Double>,
    cigarettes: Double,
    onCigarettesChange: (Double) -> Unit,
    onExtraChange: (Habit, Double) -> Unit,
    replacementCounts: Map<NicotineReplacement, Double>?,
    onReplacementChange: (NicotineReplacement, Double) -> Unit,
    minutesAvoided: Double,
    isDayLogged: Boolean,
    onSave: () -> Unit,
) {
    Text(heading, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Theme.textPrimary)
    if (subtitle != null) {
        Text(
            subtitle,
            color = Theme.textSecondary,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 2.dp, bottom = 18.dp),
        )
    } else {
        // Keeps the same 18dp gap below the heading whether or not a subtitle is shown.
        Spacer(Modifier.height(18.dp))
    }
    // When the countdown is null, its line is omitted entirely, including its bottom padding.
    countdown?.let {
        Text(
            it,
            color = Theme.accent,
            fontSize = 12.sp,
            modifier = Modifier.padding(bottom = 18.dp),
        )
    }

    // One count row per habit. With extra habits logged, each row names its own product
    // ("Today's cigarettes" / "Today's pods" / "Today's pouches"); otherwise a single
    // "Today's count" row is shown.
    if (extraLogged.isEmpty()) {
        CigaretteCountStepper(
            count = cigarettes,
            onChange = onCigarettesChange,
            label = t("Today's count"),
        )
    } else {
        CigaretteCountStepper(
            count = cigarettes,
            onChange = onCigarettesChange,
            label = t("Today's cigarettes"),
            constrained = true,
        )
        // Rows follow the profile's extras order, because associate keeps insertion order. Every
        // habit other than VAPES gets the pouches label.
        extraLogged.forEach { (habit, count) ->
            val label = if (habit == Habit.VAPES) t("Today's pods") else t("Today's pouches")
            CigaretteCountStepper(
                count = count,
                onChange = { onExtraChange(habit, it) },
                label = label,
                habit = habit,
                constrained = true,
                modifier = Modifier.padding(top = 14.dp),
            )
        }
    }

    // Nicotine replacement counts, shown only when replacement counts are given; a missing
    // count reads as zero.
    replacementCounts?.let { counts ->
        Text(
            t("Also count"),
            color = Theme.textSecondary,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 14.dp),
        )
        // One row for each NicotineReplacement entry, in declaration order, whether or not that
        // entry has a count yet.
        NicotineReplacement.entries.forEach { replacement ->
            SmallCountRow(
                title = replacement.label,
                fewerLabel = replacement.fewerLabel,
                moreLabel = replacement.moreLabel,
                count = counts[replacement] ?: 0.0,
                onChange = { onReplacementChange(replacement, it) },
            )
        }
    }

    // Caption comparing today with the starting point: time gained, time lost (shown in the
    // warm colour), or about even.
    val note: String
    val amber: Boolean
    // Half a minute either way counts as even. For example, 0.4 minutes shows the usual line, 0.6
    // shows a gain, and −0.6 shows a loss formatted from its positive value, 0.6.
    if (minutesAvoided > 0.5) {
        note = t("+%1\$s vs where you started", Format.durationMinutes(minutesAvoided))
        amber = false
    } else if (minutesAvoided < -0.5) {
        note = t("-%1\$s vs where you started. Just today's number.", Format.durationMinutes(-minutesAvoided))
        amber = true
    } else {
        note = t("Right at your usual today.")
        amber = false
    }
    Text(
        text = note,
        color = if (amber) Theme.warm else Theme.textSecondary,
        fontSize = 14.sp,
        modifier = Modifier.padding(vertical = 18.dp),
    )
    // The label changes with the logged state, but both labels call the same onSave.
    PrimaryButton(
        text = if (isDayLogged) t("Update today") else t("Save today"),
        onClick = onSave,
    )
}


// State helpers and photo and dialog handlers for the Today screen.
private fun setIsShowingHealthTimeline(isShowingHealthTimeline: MutableState<Boolean>, value: Boolean) {isShowingHealthTimeline.value = value}

/**
 * Each getter or setter below reads or writes the value of the single MutableState passed to it
 * and keeps no state of its own.
 */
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
    // The error is cleared and the spinner set before the coroutine starts, so the UI responds on
    // the click itself.
    setPhotoError(photoError, null)
    setIsPhotoLoading(isPhotoLoading, true)
    // Picking and normalizing the image run off the main thread. Only the result handling returns
    // to Dispatchers.Main, where the state writes happen.
    launch(Dispatchers.IO) {
        val result = PhotoPicker.pickAndNormalize()
        withContext(Dispatchers.Main) {
            handlePhotoResult(result, appModel, isPhotoLoading, photoError)
        }
    }
}

private fun setPhotoError(photoError: MutableState<String?>, value: String?) {photoError.value = value}

private fun setIsPhotoLoading(isPhotoLoading: MutableState<Boolean>, value: Boolean) {isPhotoLoading.value = value}

private fun reasonCaptionText(reasonCaptionText: MutableState<String>): String {return reasonCaptionText.value}

private fun setReasonCaptionText(reasonCaptionText: MutableState<String>, value: String) {reasonCaptionText.value = value}

private fun onCravingResult(
    appModel: AppModel,
    isShowingCraving: MutableState<Boolean>,
    beaten: Boolean,
    trigger: CravingTrigger?,
) {
    setIsShowingCraving(isShowingCraving, false)
    // A craving that was not beaten is not recorded; the dialog is still closed above.
    if (beaten) appModel.recordCraving(trigger)
}

private fun onReasonCaptionSaved(
    appModel: AppModel,
    isEditingCaption: MutableState<Boolean>,
    caption: String,
) {
    // Passes the text as typed, whether or not it is blank, and then closes the dialog.
    appModel.updateReasonCaption(caption)
    setIsEditingCaption(isEditingCaption, false)
}

private fun onHeroScrimChanged(
    displayPrefs: Preferences,
    heroPhotoScrim: MutableState<Float>,
    scrim: Float,
) {
    // The same two steps as the inline scrim callback in TodayHeroColumn: update the state, then
    // persist the value under HERO_SCRIM_KEY.
    setHeroPhotoScrim(heroPhotoScrim, scrim)
    displayPrefs.putFloat(HERO_SCRIM_KEY, scrim)
}

private fun onHeroInkChanged(heroPhotoInk: MutableState<PhotoInk>, ink: PhotoInk) {
    setHeroPhotoInk(heroPhotoInk, ink)
    // Updates the screen first, then saves the choice through PhotoInk, whose current() supplies
    // the starting ink in TodayScreen.
    PhotoInk.save(ink)
}

/**
 * Shared by the initial read in TodayScreen and the scrim writes, so the saved value is read back
 * from the same key.
 */
private const val HERO_SCRIM_KEY = "heroPhotoScrim"

// Ends the loading state, then stores the normalized photo or reports why it failed.
private fun handlePhotoResult(
    result: DesktopImageNormalizationResult?,
    appModel: AppModel,
    isPhotoLoading: MutableState<Boolean>,
    photoError: MutableState<String?>,
) {
    // Loading ends for every outcome, including null, before the result is applied.
    isPhotoLoading.value = false
    when (result) {
        is DesktopImageNormalizationResult.Success -> appModel.updatePhoto(result.jpegBytes)
        is DesktopImageNormalizationResult.Failure -> photoError.value = result.reason
        // A null result leaves both the stored photo and the error line unchanged.
        null -> {}
    }
}
