/*
 * Builds the desktop settings screen in Compose. SettingsScreen owns the open flags of its
 * full-screen dialogs and passes them to SettingsContent, which lays out the section cards in one
 * scrolled column, or in two columns on a wide window. Most cards read their values straight from
 * AppModel or from settings objects such as AppLockSettings, TextSizeSettings and Stats, and write
 * back through their update calls, so the screen keeps little state of its own. Number fields hold
 * draft text that is filtered as it is typed and saved only on commit. Features that need a
 * capability the user lacks ask AppModel for an upgrade instead of changing the setting.
 */
package com.ixdetix.desktop.settings

import com.ixdetix.license.HttpAccountTransport
import com.ixdetix.desktop.ServerUrl
import com.ixdetix.desktop.lock.AppLockDisarmReason
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdetix.desktop.SectionHeader
import com.ixdetix.desktop.SwitchRow
import com.ixdetix.desktop.TextSizePreset
import com.ixdetix.desktop.TextSizeSettings
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.lock.AppLockSettings
import com.ixdetix.desktop.lock.LockAfterPicker
import com.ixdetix.format.i18n.t
import com.ixdetix.license.SyncSetupCopy
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.account.DevicesScreen
import com.ixdetix.desktop.account.PasskeysScreen
import com.ixdetix.desktop.update.UpdateOffer
import androidx.compose.material3.AlertDialog
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ixdetix.desktop.lock.WindowsHello
import com.ixdetix.desktop.report.HelpSection
import com.ixdetix.desktop.whatsnew.AllReleasesDialog
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import com.ixdetix.desktop.Card
import com.ixdetix.format.i18n.L10n
import java.text.DecimalFormatSymbols
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.filled.Check
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.Role
import com.ixdetix.desktop.photo.rememberDecodedPhoto
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableDoubleStateOf
import com.ixdetix.desktop.PremiumLink
import com.ixdetix.desktop.TextLinkButton
import com.ixdetix.domain.EntitlementTier
import com.ixdetix.license.AccountClient
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Box
import com.ixdetix.domain.ExtraHabit
import com.ixdetix.domain.Habit
import com.ixdetix.domain.MoneySaved
import com.ixdetix.format.Format
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableState
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.photo.PhotoPicker
import com.ixdetix.license.AccountSignInOutcome
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import com.ixdetix.desktop.account.AccountSection
import com.ixdetix.desktop.sync.SyncSection
import com.ixdetix.desktop.today.MilestoneStyleSettingsCard
import com.ixdetix.desktop.update.UpdateSection
import androidx.compose.foundation.layout.sizeIn
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.onboarding.DesktopOnboardingFlow
import com.ixdetix.desktop.onboarding.Replay
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusState
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import com.ixdetix.domain.LifeTables
import com.ixdetix.format.LifeTableChoiceDisplay
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextButton
import kotlin.Pair
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.material3.Card
import androidx.compose.runtime.MutableDoubleState
import com.ixdetix.desktop.CigaretteCountStepper
import com.ixdetix.desktop.QuickSelectChipRow
import com.ixdetix.domain.GraduationPolicy
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import com.ixdetix.desktop.ReplacementCountSettings
import com.ixdetix.desktop.CheckInCountdownSettings
import com.ixdetix.desktop.DesktopOs
import com.ixdetix.desktop.TimeOfDayField

/**
 * Body of the app lock dialog that AppRows opens. The switch and the picker write straight to
 * AppLockSettings, and the next composition reads the new values back through lock, so this
 * content keeps no local state.
 */
@Composable
private fun ColumnScope.AppLockContent() {
    SectionHeader(t("App lock"))
    val lock = AppLockSettings
    SwitchRow(
        label = t("App lock"),
        checked = lock.isEnabled,
        onCheckedChange = { AppLockSettings.updateEnabled(it) },
        modifier = Modifier.padding(top = 10.dp),
    )
    // The unlock method is shown as fixed text; no other method is offered here.
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Text(t("Unlock with"), color = Theme.textPrimary, fontSize = 16.sp)
        Text(t("Windows Hello"), color = Theme.textSecondary, fontSize = 14.sp)
    }
    Text(
        t("Keeps your check-ins and your photo off the screen if someone else uses this computer."),
        color = Theme.textSecondary,
        fontSize = 12.sp,
        modifier = Modifier.padding(top = 10.dp),
    )
    // The re-lock delay only matters while the lock is on, so the picker and its note are hidden
    // when it is off. The saved relock value is left as it is.
    if (lock.isEnabled) {
        LockAfterPicker(
            selection = lock.relock,
            modifier = Modifier.padding(top = 16.dp),
            onSelect = { AppLockSettings.updateRelock(it) },
        )
        Text(
            t("The app always locks when it is opened fresh. The small always-on-top window is hidden while it is locked."),
            color = Theme.textSecondary,
            fontSize = 11.sp,
            modifier = Modifier.padding(top = 10.dp),
        )
    }
}

/**
 * Segmented row with one button per TextSizePreset entry. A tap calls TextSizeSettings.update, and
 * the selected button follows TextSizeSettings.preset on the next composition.
 */
@Composable
private fun ColumnScope.TextSizeSection() {
    SectionHeader(t("Text size"))
    Text(
        t("Changes every screen, in both windows. Saved on this device only."),
        color = Theme.textSecondary,
        fontSize = 12.sp,
        modifier = Modifier.padding(top = 4.dp, bottom = 14.dp),
    )
    // The preset labels are drawn with the in-app text scale divided out of the font scale.
    val inAppScale = TextSizeSettings.preset.factor
    val density = LocalDensity.current
    // Only the font scale is divided; the pixel density is kept, so dp sizes do not change. For
    // example, a font scale of 1.5 with a preset factor of 1.25 gives the labels a scale of 1.2,
    // and a factor of 1.0 leaves them at 1.5.
    CompositionLocalProvider(LocalDensity provides Density(density.density, density.fontScale / inAppScale)) {
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            // itemShape takes the index and the entry count, so only the first and last buttons
            // get the rounded outer corners.
            TextSizePreset.entries.forEachIndexed { index, preset ->
                SegmentedButton(
                    selected = TextSizeSettings.preset == preset,
                    onClick = { TextSizeSettings.update(preset) },
                    shape = SegmentedButtonDefaults.itemShape(index, TextSizePreset.entries.size),
                    colors = SegmentedButtonDefaults.colors(
                        activeContainerColor = Theme.accent,
                        activeContentColor = Theme.onAccent,
                        inactiveContainerColor = Theme.background,
                        inactiveContentColor = Theme.textPrimary,
                    ),
                ) {
                    Text(preset.label)
                }
            }
        }
    }
}

@Composable
private fun RowScope.DoneLabel() = Text(t("Done"), color = Theme.textSecondary)

@Composable
private fun CountryLabel() = Text(t("Country"), color = Theme.textPrimary, fontSize = 20.sp)

@Composable
private fun SearchCountriesPlaceholder() = Text(t("Search countries"), color = Theme.textSecondary)

@Composable
private fun SearchIcon() = Icon(Icons.Default.Search, null, tint = Theme.textSecondary)

@Composable
private fun UpdateSmokingLabel() = Text(t("Update what you smoke"), color = Theme.textPrimary)

@Composable
private fun SeePremiumLabel() = Text(
    t("See what Premium offers"),
    fontWeight = FontWeight.SemiBold,
    textAlign = TextAlign.Center,
    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
)

// Title and numbered steps for setting up sync, taken from SyncSetupCopy.
@Composable
private fun SyncTitle() = Text(SyncSetupCopy.TITLE, color = Theme.textPrimary, fontSize = 20.sp)

@Composable
private fun SyncSteps() = Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    // Steps are numbered from 1 by adding one to the list index, so the first entry of STEPS is
    // shown with the number 1.
    SyncSetupCopy.STEPS.forEachIndexed { index, step ->
        Text(t("%1\$d. %2\$s", index + 1, step), color = Theme.textPrimary, fontSize = 14.sp)
    }
}

// Enabled by starting the app with -Dthelongview.developerTools=true
private val developerToolsEnabled = System.getProperty("thelongview.developerTools") == "true"

/**
 * Entry point of the settings screen. The four dialog flags live here, above the scrolled content,
 * so each dialog is drawn over the whole screen and stays open while the column scrolls or
 * recomposes. The content only sets a flag to true, and each dialog's dismiss sets it back to
 * false.
 */
@Composable
fun SettingsScreen(
    appModel: AppModel,
    updates: UpdateOffer,
    onSeeFinish: () -> Unit,
) {
    // Shared with SettingsContent for the refresh that follows an account sign-in. Because it
    // comes from rememberCoroutineScope, its coroutines are cancelled when the screen leaves
    // composition.
    val accountScope = rememberCoroutineScope()
    val baselineEditOpen = remember { mutableStateOf(false) }
    val countryPickerOpen = remember { mutableStateOf(false) }
    val devicesOpen = remember { mutableStateOf(false) }
    val passkeysOpen = remember { mutableStateOf(false) }
    // Its scope is the receiver, so the content can read the available size.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        SettingsContent(appModel, onSeeFinish, accountScope, updates,
            devicesOpen, passkeysOpen, baselineEditOpen, countryPickerOpen)
    }
    if (baselineEditOpen.value) {
        // With no profile the editor starts at 15 a day, which is also one of its quick-select
        // values.
        BaselineEditSheet(appModel, appModel.profile?.baselineCigarettesPerDay ?: 15.0, onDismiss = { baselineEditOpen.value = false })
    }
    if (passkeysOpen.value) {
        // The device label is the os.name system property, so it names the operating system rather
        // than the machine.
        PasskeysScreen(
            currentSessionToken = { appModel.currentSessionToken() },
            deviceLabel = System.getProperty("os.name"),
            onDismiss = { passkeysOpen.value = false },
        )
    }
    if (devicesOpen.value) {
        DevicesScreen(
            currentSessionToken = { appModel.currentSessionToken() },
            onSignedOut = { appModel.signOutOfAccount() },
            onDismiss = { devicesOpen.value = false },
        )
    }
    if (countryPickerOpen.value) {
        // A null code from the picker means the device's own region. settingsScreenCountryPicked
        // saves either kind of choice and then closes the picker.
        CountryPickerDialog(
            currentRegionCode = appModel.settings.lifeTableRegion,
            onPick = { code -> settingsScreenCountryPicked(appModel, countryPickerOpen, code) },
            onDismiss = { countryPickerOpen.value = false },
        )
    }
}

    /**
     * Builds the arguments for HelpSection and owns the open flags of the four dialogs its rows
     * can open. The callbacks are wrapped in remember, so HelpSection gets the same lambda
     * instances across recompositions; those keyed on appModel are rebuilt only when the model
     * object changes.
     */
    @Composable
    private fun AppRows(appModel: AppModel) {
        var appLockOpen = remember { mutableStateOf(false) }
        var languageOpen = remember { mutableStateOf(false) }
        var whatsNewOpen = remember { mutableStateOf(false) }
        var welcome = remember { mutableStateOf(false) }
        // The app lock row is only shown where Windows Hello can be used.
        var lockOnWindows = remember { WindowsHello.isWindows() && WindowsHello.isAvailable() }
        // True when the current capabilities do not allow cross-device sync.
        var paid = !appModel.capabilities.allowsCrossDeviceSync
        var onSync = remember(appModel) { appModel::openSync }
        var requiresPremium = !appModel.capabilities.allowsAppLock
        var lockValue = if (AppLockSettings.isEnabled) t("On") else t("Off")
        var waitingPremium = AppLockSettings.isWaitingForPremium
        // The capability is read when the row is clicked, not when the lambda is built, so an
        // upgrade made while the screen is open counts from the next click. Without the capability
        // the dialog stays closed and an upgrade is requested for the app_lock feature.
        var onAppLock = remember(appModel) {
            {
                if (appModel.capabilities.allowsAppLock) {
                    appLockOpen.value = true
                } else {
                    appModel.requestUpgrade(feature = "app_lock")
                }
            }
        }
        var onWhatsNew = remember { { whatsNewOpen.value = true } }
        var languageActivity = remember { { languageOpen.value = true } }
        var welcomeActivity = remember { { welcome.value = true } }

        HelpSection(
            paid,
            onSync,
            lockOnWindows,
            requiresPremium,
            lockValue,
            waitingPremium,
            onAppLock,
            onWhatsNew,
            languageActivity,
            welcomeActivity,
        )

        // The Done button and a dismiss both just reset appLockOpen; the sheet keeps nothing that
        // would need saving first.
        if (appLockOpen.value) {
            var container = Theme.background
            AlertDialog(
                onDismissRequest = remember { { appLockOpen.value = false } },
                confirmButton = { AppLockDoneButton(appLockOpen) },
                text = { AppLockSheet(appModel) },
                containerColor = container,
            )
        }
        if (whatsNewOpen.value) {
            AllReleasesDialog(onDismiss = remember { { whatsNewOpen.value = false } })
        }
        if (languageOpen.value) {
            LanguagePickerDialog(onDismiss = remember { { languageOpen.value = false } })
        }
        if (welcome.value) {
            var dismiss = remember { { welcome.value = false } }
            // With the platform default width turned off, the dialog takes the size of its
            // content, which WelcomeGuideSheet bounds at 640 by 760 dp.
            var options = DialogProperties(usePlatformDefaultWidth = false)
            Dialog(onDismissRequest = dismiss, properties = options) {
                WelcomeGuideSheet(appModel, welcome)
            }
        }
    }

/**
 * Filter applied to number fields as the user types: keeps digits and at most
 * one decimal separator (period, comma or an Arabic separator, each stored in
 * the current locale's form), and stops once the result reaches
 * [MAX_DECIMAL_LENGTH] characters.
 */
private fun decimalsOnly(raw: String): String {
    // Worked example in a locale whose separator is a period: "12,5.3" keeps 1 and 2, turns the
    // comma into a period, drops the second separator and keeps 5 and 3, giving "12.53". Any other
    // character, such as a space or a minus sign, is skipped.
    val out = StringBuilder()
    var separators = 0
    for (c in raw) {
        when {
            // Char.isDigit is true for the decimal digits of every Unicode script, not only 0 to
            // 9, so those digits also pass through unchanged.
            c.isDigit() -> out.append(c)
            // A decimal separator in any locale (period, comma, Arabic
            // separators): store it in this locale's form, since that is
            // what the decimal field displays and parses.
            c == '.' || c == ',' || c == '\u066b' || c == '\u066c' -> if (separators == 0) {
                separators++
                out.append(DecimalFormatSymbols.getInstance(L10n.locale).decimalSeparator)
            }
        }
        // The cap counts every kept character, the separator included, and is checked after each
        // input character. Skipped characters do not count toward it. Ten digits with no separator
        // stop at nine, "123456789".
        if (out.length >= MAX_DECIMAL_LENGTH) break
    }
    return out.toString()
}

/**
 * Labelled single-line field whose text is owned by the caller. Each keystroke goes to
 * onValueChange, where the caller decides what to store, and onCommit is where the value gets
 * saved. Pressing Done and then leaving the field calls onCommit twice for one edit; the commit
 * handlers in this file then simply save the same value again.
 */
@Composable
private fun NumberField(
    title: String,
    value: String,
    placeholder: String,
    keyboardType: KeyboardType,
    onValueChange: (String) -> Unit,
    onCommit: () -> Unit,
) {
    // onCommit is shared by the Done action and the focus-loss behaviour.
    // Commit only when focus actually leaves a field you were in - not at
    // composition, which would apply changes that came from anywhere else.
    var wasFocused by remember { mutableStateOf(false) }

    Column {
        Text(
            text = title,
            color = Theme.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(bottom = 8.dp),
        )
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            placeholder = { Text(placeholder) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(onDone = { onCommit() }),
            shape = Theme.controlShape,
            colors = Theme.outlinedFieldColors(),
            modifier = Modifier.fillMaxWidth().onFocusChanged { state ->
                if (wasFocused && !state.isFocused) onCommit()
                // Stored after the check, so the check compares against the previous focus state;
                // storing it first would make a focus loss never commit.
                wasFocused = state.isFocused
            },
        )
    }
}

/**
 * Only used to derive MAX_DECIMAL_LENGTH, 4 + 1 + 4 = 9 characters. decimalsOnly does not split
 * that count between the whole and fractional parts, so nine digits without a separator are also
 * accepted.
 */
private const val MAX_INTEGER_DIGITS = 4

/** "0000.0000" - includes at most one decimal separator (see decimalsOnly). */
private const val MAX_DECIMAL_LENGTH = MAX_INTEGER_DIGITS + 1 + 4

/**
 * One tappable row of the country picker. The whole row is the click target. A selected row is
 * drawn semi-bold and gets a check mark with a spoken description, so selection is not shown by
 * color alone.
 */
@Composable
private fun CountryPickerRow(
    name: String,
    subtitle: String?,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    return Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick, role = Role.Button)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = name,
                color = Theme.textPrimary,
                fontSize = 14.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal
            )
            // In this file only the device-region row passes a subtitle; country rows pass null
            // and take a single line.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = Theme.textSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
        }
        if (isSelected) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = t("Selected"),
                tint = Theme.accent
            )
        }
    }
}

/**
 * Holds the card's loading and error state and decodes the stored photo. The bitmap comes from
 * appModel.photoBytes through rememberDecodedPhoto, so the picture follows whatever bytes the
 * model holds, and PhotoSectionContent only draws it and starts new picks.
 */
@Composable
private fun PhotoSection(appModel: AppModel) {
    val isLoading = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val bitmap: ImageBitmap? = rememberDecodedPhoto(appModel.photoBytes)
    return Card {
        PhotoSectionContent(bitmap, scope, appModel, isLoading, errorText)
    }
}

/**
 * Opens the link through PremiumLink and returns its Boolean result unchanged.
 */
internal fun openInBrowser(url: String): Boolean =
    PremiumLink.open(url)

// Helpers declared elsewhere in this file:
//
// @Composable private fun NumberField(title: String, value: String, placeholder: String, keyboardType: KeyboardType, onValueChange: (String) -> Unit, onCommit: () -> Unit)
// private fun onSwitchChanged(appModel: AppModel, habit: Habit, isPouches: Boolean, on: Boolean)
// @Composable private fun switchRowDetail(habit: Habit)
// private fun commitPrice(appModel: AppModel, habit: Habit, extra: ExtraHabit, priceText: MutableState<String>)

/**
 * "Also track" a second habit: a toggle (start / stop tracking it) plus, when it's on, the per-day count
 * and the pack price.
 */
@Composable
private fun AlsoCountRow(appModel: AppModel, habit: Habit) {
  // Only pouches are told apart. Every other habit from Habit.extras gets the vape labels,
  // placeholders and default count.
  val isPouches = habit == Habit.POUCHES
  // A null extra means the habit is not tracked. It turns the switch off and hides both fields.
  val extra = appModel.profile?.extra(habit)

  // Local draft text for the per-day count and the pack price; typing only updates this text, the
  // profile is written on commit.
  val perDayText = remember(extra) { mutableStateOf(extra?.let { L10n.count(it.baselinePerDay.toInt()) } ?: "") }
  // Keyed on extra, so when a save replaces the stored extra, both drafts are rebuilt from it and
  // any unsaved typing is dropped. The count is shown truncated by toInt, so a stored 2.5 shows as
  // 2.
  val priceText = remember(extra) { mutableStateOf(extra?.pricePerPack?.let { Format.priceForEditing(it) } ?: "") }

  Column {
    // The change handler is keyed on the values it uses, so the same lambda is kept until one of
    // them changes.
    SwitchRow(
      label = if (isPouches) t("Nicotine pouches") else t("Vapes"),
      checked = extra != null,
      onCheckedChange = remember(appModel, habit, isPouches) {
        { on: Boolean -> onSwitchChanged(appModel, habit, isPouches, on) }
      },
    )

    if (extra != null) {
      Box(Modifier.padding(top = 12.dp)) {
        NumberField(
          title = if (isPouches) t("Pouches a day") else t("Pods a day"),
          value = perDayText.value,
          placeholder = L10n.count(if (isPouches) 10 else 1),
          keyboardType = KeyboardType.Number,
          onValueChange = remember(perDayText) {
            { v: String -> perDayText.value = v }
          },
          onCommit = remember(perDayText, appModel, habit, extra) {
            {
              // Counts above 80 a day are ignored.
              MoneySaved.parseWholeCount(perDayText.value)?.takeIf { it <= 80 }?.let {
                // Only the count is replaced; the pack price and units per pack are copied from
                // the current extra. For example, "25" saves 25.0 a day, while "120" is over the
                // cap and leaves the profile unchanged.
                appModel.setExtra(ExtraHabit(habit, it.toDouble(), extra.pricePerPack, extra.unitsPerPack))
              }
            }
          },
        )
      }
      Box(Modifier.padding(top = 12.dp)) {
        // Keystrokes are stored as typed. The text is only checked when commitPrice parses it on
        // commit.
        NumberField(
          title = if (isPouches) t("Price per can") else t("Price per pod"),
          value = priceText.value,
          placeholder = Format.money(0.0),
          keyboardType = KeyboardType.Decimal,
          onValueChange = remember(priceText) {
            { v: String -> priceText.value = v }
          },
          onCommit = remember(priceText, appModel, habit, extra) {
            { commitPrice(appModel, habit, extra, priceText) }
          },
        )
      }
    }
  }
}

/**
 * Picks a photo and normalizes it. The file dialog blocks, so it runs on the IO dispatcher;
 * the result is applied on the main thread.
 */
internal fun pickPhoto(
    scope: CoroutineScope,
    errorText: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    appModel: AppModel,
) {
    // Both are set before the launch, so an old error disappears and the spinner shows while the
    // file dialog is still open.
    errorText.value = null
    isLoading.value = true
    scope.launch(Dispatchers.IO) {
        val result = PhotoPicker.pickAndNormalize()
        // The result is applied back on the main dispatcher, and loading is turned off only after
        // that, so the spinner covers the whole update.
        withContext(Dispatchers.Main) {
            applyPhotoResult(result, appModel, isLoading, errorText)
            isLoading.value = false
        }
    }
}

/**
 * Records the signed-in account, adopts its session and grants premium when it has access,
 * then refreshes the account state on [accountScope].
 */
private fun onAccountSignedIn(
    appModel: AppModel,
    accountScope: CoroutineScope,
    email: String,
    signedIn: AccountSignInOutcome.SignedIn,
) {
    // A blank email is not remembered, but the session is still adopted.
    if (email.isNotBlank()) appModel.rememberLinkedAccount(email)
    appModel.adoptAccountSession(signedIn)
    // Premium is granted at once from the sign-in result, before the refresh below reports back.
    // Without access, the tier is not changed here.
    if (signedIn.hasAccess) appModel.applyPurchasedTier(EntitlementTier.PREMIUM)
    // Runs on the screen's account scope, so the refresh is cancelled if the settings screen
    // leaves composition before it finishes.
    accountScope.launch {
        appModel.refreshPremiumAfterPurchase()
    }
}

/**
 * Lays out every settings card. As a BoxWithConstraintsScope extension it can read maxWidth to
 * choose the layout. It keeps no open flags itself: the dialog callbacks only set the
 * MutableStates passed in from SettingsScreen.
 */
@Composable
private fun BoxWithConstraintsScope.SettingsContent(
    appModel: AppModel,
    onSeeFinish: () -> Unit,
    accountScope: CoroutineScope,
    updates: UpdateOffer,
    isDevicesOpen: MutableState<Boolean>,
    isPasskeysOpen: MutableState<Boolean>,
    isBaselineEditOpen: MutableState<Boolean>,
    isCountryPickerOpen: MutableState<Boolean>,
) {
    // On a wide window the page splits into two columns. Below the breakpoint it stays
    // a single column.
    val isWide = maxWidth >= Theme.wideWindowBreakpoint
    val scrollState = rememberScrollState()
    // Keyed on Unit, so this runs once each time the content enters composition, not on
    // recomposition. Scrolling to the top comes first, so scrollToBottomIfRequested always starts
    // from the same position.
    LaunchedEffect(Unit) {
        scrollState.scrollTo(0)
        scrollToBottomIfRequested(scrollState)
    }
    // A graduated user counts as premium for the account card even without a purchase.
    val isPremium = appModel.isPremium || appModel.hasGraduated
    val linkedAccountEmail = appModel.linkedAccountEmail
    // Wrapped in a lambda, so the fingerprint is computed only when the account card asks for it.
    val deviceFingerprint = remember(appModel) { { appModel.deviceFingerprint() } }
    val osName = System.getProperty("os.name")
    val onSignIn = remember(appModel, accountScope) {
        { email: String, outcome: AccountSignInOutcome.SignedIn ->
            onAccountSignedIn(appModel, accountScope, email, outcome)
        }
    }
    val onManageDevices = remember { { isDevicesOpen.value = true } }
    val onManagePasskeys = remember { { isPasskeysOpen.value = true } }
    val onSignOut = remember(appModel) { { appModel.signOutOfAccount() } }
    // Typed as a suspend lambda because getting the session token may suspend. The passkey and
    // device screens in SettingsScreen build their own getters over the same call.
    val currentSessionToken: suspend () -> String? = remember(appModel) { { appModel.currentSessionToken() } }
    val onEdit = remember { { isBaselineEditOpen.value = true } }
    val onOpenCountryPicker = remember { { isCountryPickerOpen.value = true } }
    Column(
        modifier = Modifier
            .verticalScroll(scrollState)
            .padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Text(
            t("Settings"),
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
            color = Theme.textPrimary,
        )

        // Both branches list the same cards in different orders. The wide layout ends its left
        // column with the baseline card, while the single column puts it after the milestone style
        // card. A new card has to be added to both branches.
        if (isWide) {
            // Two columns of equal weight, each with its own spacing. They are not aligned row by
            // row, so a tall card in one column does not shift the other.
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                // The left column: subscription first, then the account, sync and reminders.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    PremiumSection(
                        appModel = appModel,
                        onSeeFinish = onSeeFinish,
                    )
                    // isPremium is passed for both isPremium and isEntitled. Deleting the account
                    // runs the same sign-out call as signing out.
                    AccountSection(
                        isPremium = isPremium,
                        linkedEmail = linkedAccountEmail,
                        deviceFingerprint = deviceFingerprint,
                        deviceLabel = osName,
                        onSignedIn = onSignIn,
                        onOpenDevices = onManageDevices,
                        onOpenPasskeys = onManagePasskeys,
                        isEntitled = isPremium,
                        onSignOut = onSignOut,
                        currentSessionToken = currentSessionToken,
                        onDeleted = onSignOut,
                    )
                    SyncSection(appModel = appModel)
                    RemindersSection(appModel = appModel)
                    BaselineSection(
                        appModel = appModel,
                        onEdit = onEdit,
                        onOpenCountryPicker = onOpenCountryPicker,
                    )
                }

                // The right column: the format and the display choices.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    MoneySection(appModel = appModel)
                    AlsoCountSection(appModel = appModel)
                    ExportSection(appModel = appModel)
                    SmallWindowSection(appModel = appModel)
                    AppLockDisarmedNotice()
                    TextSizeSection()
                    MilestoneStyleSettingsCard()
                    PhotoSection(appModel = appModel)
                    AppRows(appModel = appModel)
                    UpdateSection(updates)
                    if (developerToolsEnabled) DeveloperSection(appModel = appModel)
                    UsageSharingSection()
                }
            }
        } else {
            PremiumSection(
                appModel = appModel,
                onSeeFinish = onSeeFinish,
            )
            AccountSection(
                isPremium = isPremium,
                linkedEmail = linkedAccountEmail,
                deviceFingerprint = deviceFingerprint,
                deviceLabel = osName,
                onSignedIn = onSignIn,
                onOpenDevices = onManageDevices,
                onOpenPasskeys = onManagePasskeys,
                isEntitled = isPremium,
                onSignOut = onSignOut,
                currentSessionToken = currentSessionToken,
                onDeleted = onSignOut,
            )
            SyncSection(appModel = appModel)
            RemindersSection(appModel = appModel)
            MoneySection(appModel = appModel)
            AlsoCountSection(appModel = appModel)
            ExportSection(appModel = appModel)
            SmallWindowSection(appModel = appModel)
            AppLockDisarmedNotice()
            TextSizeSection()
            MilestoneStyleSettingsCard()
            BaselineSection(
                appModel = appModel,
                onEdit = onEdit,
                onOpenCountryPicker = onOpenCountryPicker,
            )
            PhotoSection(appModel = appModel)
            AppRows(appModel = appModel)
            UpdateSection(updates)
            if (developerToolsEnabled) DeveloperSection(appModel = appModel)
            UsageSharingSection()
        }
    }
}

/** Money card: price per pack and cigarettes per pack, saved when each field is committed. */
@Composable
private fun ColumnScope.moneySectionContent(
    appModel: AppModel,
    priceText: MutableState<String>,
    packText: MutableState<String>,
) {
    SectionHeader(t("Money saved"))
    Text(
        t("Used to work out what quitting is saving you, on the Money tab."),
        modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
        color = Theme.textSecondary,
        fontSize = 12.sp,
    )
    // The price goes through decimalsOnly on every keystroke, so this field never holds more than
    // one separator or more than nine characters.
    NumberField(
        t("Price per pack"),
        priceTextValue(priceText),
        Format.money(0.0),
        KeyboardType.Decimal,
        { setPriceTextValue(priceText, decimalsOnly(it)) },
        {
            val price = MoneySaved.parsePrice(priceTextValue(priceText))
            // A blank price clears the setting; anything else must parse to a positive amount.
            if (priceTextValue(priceText).isBlank()) {
                // Only the price is cleared. The current cigarettes per pack is passed back
                // unchanged.
                appModel.updateMoneySettings(null, appModel.settings.cigarettesPerPack)
            } else if (price != null && price > 0.0) {
                // A rejected value such as "0" or text that does not parse saves nothing but stays
                // in the field, so the draft can then differ from the stored price.
                appModel.updateMoneySettings(price, appModel.settings.cigarettesPerPack)
            }
        },
    )
    Box(Modifier.padding(top = 14.dp)) {
        // The pack field keeps only digits, and at most three of them, so 999 is the largest count
        // that can be entered. A pasted "1,000" becomes "100".
        NumberField(
            t("Cigarettes per pack"),
            packTextValue(packText),
            L10n.count(20),
            KeyboardType.Number,
            { setPackTextValue(packText, it.filter(Char::isDigit).take(3)) },
            {
                // Text that does not parse as a whole count saves nothing. The saved price is
                // passed through unchanged.
                MoneySaved.parseWholeCount(packTextValue(packText))?.let {
                    appModel.updateMoneySettings(appModel.settings.pricePerPack, it.toDouble())
                }
            },
        )
    }
}

/** Shows or hides the mini window, or asks for an upgrade when it isn't allowed. */
private fun miniWindowToggle(allowed: Boolean, appModel: AppModel, visible: Boolean) {
    // When the feature is not allowed, showsMiniWindow is not touched, so the switch stays where
    // it was after the upgrade request.
    if (allowed) appModel.setMiniWindowVisible(visible) else appModel.requestUpgrade(feature = "mini_window")
}

// Card content of the small window section; `allowed` decides whether the toggle is usable.
@Composable
private fun ColumnScope.SmallWindowCard(appModel: AppModel, allowed: Boolean) {
    SectionHeader(t("Small window"))
    Text(
        t("A small window that stays on top of your other work, showing your forecast and today's check-in. This is the desktop version of the widget on your phone."),
        modifier = Modifier.padding(top = 4.dp, bottom = 14.dp),
        color = Theme.textSecondary,
        fontSize = 12.sp,
    )
    // The switch shows appModel.showsMiniWindow, not the tap itself, so it only moves once the
    // model changes.
    SwitchRow(
        label = t("Show the small window"),
        checked = appModel.showsMiniWindow,
        onCheckedChange = {
            miniWindowToggle(allowed, appModel, it)
        },
    )
    // Users without the capability see why and get a Premium link; everyone else gets a usage
    // hint.
    if (!allowed) {
        Text(
            t("Part of Premium, the same as the widget on your phone."),
            modifier = Modifier.padding(top = 10.dp),
            color = Theme.textSecondary,
            fontSize = 12.sp,
        )
        TextLinkButton(
            t("Check out Premium"),
            onClick = { appModel.requestUpgrade() },
            modifier = Modifier.padding(top = 4.dp),
        )
    } else {
        Text(
            t("Drag the small window anywhere, close it from its corner, or turn it off here."),
            modifier = Modifier.padding(top = 10.dp),
            color = Theme.textSecondary,
            fontSize = 12.sp,
        )
    }
}

// Card content of the app-lock disarmed notice; "Got it" clears the notice.
@Composable
private fun ColumnScope.AppLockDisarmedNoticeCard(message: String) {
    Text(
        message,
        color = Theme.textSecondary,
        fontSize = 13.sp,
    )
    TextLinkButton(
        t("Got it"),
        onClick = { AppLockSettings.clearDisarmedNotice() },
        modifier = Modifier.padding(top = 4.dp),
    )
}

/**
 * Closes the app lock dialog. Each control in the sheet has already saved its change, so Done has
 * nothing more to apply.
 */
@Composable
private fun AppLockDoneButton(isAppLockOpen: MutableState<Boolean>) =
    PrimaryButton(
        t("Done"),
        onClick = {
          isAppLockOpen.value = false
        },
    )

@Composable
private fun AppLockSheet(appModel: AppModel) = Column { AppLockContent() }

/**
 * Replays the onboarding guide inside a dialog. The guide is closed only through the Replay
 * callback, which resets the open flag and, when asked, requests the upgrade; onFinish does
 * nothing here.
 */
@Composable
private fun WelcomeGuideSheet(appModel: AppModel, isWelcomeGuideOpen: MutableState<Boolean>) =
  Surface(modifier = Modifier.sizeIn(maxWidth = 640.dp, maxHeight = 760.dp), color = Theme.background) {
              DesktopOnboardingFlow(
                  isPremium = { appModel.isPremium },
                  // Closing the replayed guide may lead straight to the upgrade offer.
                  replay = Replay(appModel) { checkOutPremium: Boolean ->
                      isWelcomeGuideOpen.value = false
                      if (checkOutPremium) appModel.requestUpgrade()
                  },
                  onFinish = {},
              )
          }

// Keyboard-action and focus-change handlers of the number field, and its placeholder text.

// The keyboard action commits the edit immediately.
private fun commitOnAction(
    onCommit: () -> Unit,
    @Suppress("UNUSED_PARAMETER") scope: KeyboardActionScope, // required by the onAction contract; not needed here
) = onCommit()

// Commits when the field loses focus after having had it, then remembers the current focus.
private fun onFocusChange(
    onCommit: () -> Unit,
    wasFocusedState: MutableState<Boolean>,
    state: FocusState,
) {
    if (wasFocusedState.value && !state.isFocused) onCommit()
    wasFocusedState.value = state.isFocused
}

@Composable
private fun NumberFieldPlaceholder(placeholder: String) = Text(placeholder, color = Theme.textSecondary)

// The contents of the baseline card, with its cigarette figures, forecast note,
// country row and fallback notice.
@Composable
private fun ColumnScope.BaselineCardContent(
    appModel: AppModel,
    choice: LifeTables.Choice,
    countryName: String,
    onOpenCountryPicker: () -> Unit,
    onEdit: () -> Unit
) {
    // May be null; the baseline then shows as 0.0 a day.
    val profile = appModel.profile

    SectionHeader(t("Your baseline"))
    Text(
        t("What you told us you used to smoke"),
        color = Theme.textPrimary,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(top = 12.dp)
    )
    // With no profile, Format.cigarettes gets 0.0, so this line is still shown.
    Text(
        t("%1\$s a day", Format.cigarettes(profile?.baselineCigarettesPerDay ?: 0.0)),
        color = Theme.textSecondary,
        fontSize = 12.sp,
        modifier = Modifier.padding(bottom = 8.dp, top = 2.dp)
    )

    // A null forecast hides the forecast heading and its sentence together. The country row and
    // the edit link still show.
    val forecast = appModel.forecast()
    if (forecast != null) {
        Text(
            t("Where that points, on current habits"),
            color = Theme.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium
        )
        // The country name is the one chosen for the life table, so the sentence names the source
        // of the average.
        val forecastText = t(
            "About %1\$s. Average life expectancy for someone your age and sex is %2\$s (%3\$s).",
            Format.durationYears(forecast.forecastAge),
            Format.durationYears(forecast.baselineLifeExpectancy),
            countryName
        )
        Text(
            forecastText,
            color = Theme.textSecondary,
            fontSize = 12.sp,
            modifier = Modifier.padding(bottom = 8.dp, top = 2.dp)
        )
    }

    HorizontalDivider(color = Theme.divider, modifier = Modifier.padding(vertical = 4.dp))

    // The whole row opens the picker, and onClickLabel gives screen readers the name of the
    // action.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                onClickLabel = t("Choose a country"),
                role = Role.Button,
                onClick = onOpenCountryPicker
            )
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text(t("Country"), color = Theme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(countryName, color = Theme.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
        }
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = Theme.textSecondary
        )
    }

    // The fallback note needs both a fallback choice and a device region name. With no region name
    // it is left out, even when the fallback is in use.
    if (choice.isFallback) {
        LifeTableChoiceDisplay.deviceRegionDisplayName()?.let { regionName ->
            Text(
                t("There is no table for %1\$s, so these are the figures for the United States.", regionName),
                color = Theme.textSecondary,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
        }
    }

    TextLinkButton(t("Update what you smoke"), onClick = onEdit)
}

/**
 * Searchable list of every country code the JVM knows, plus a row for the device's own region.
 * onPick receives a code from Locale.getISOCountries, or null for the device region. The dialog
 * does not close itself after a pick, so the caller has to dismiss it.
 */
@Composable
fun CountryPickerDialog(
    currentRegionCode: String?,
    onPick: (String?) -> Unit,
    onDismiss: () -> Unit,
) {
    // The search text lives only in this dialog, so it starts empty each time the dialog opens.
    val query = remember { mutableStateOf("") }

    // Display name of the region this device reports, if it reports one.
    val deviceRegionName: String? =
        remember {
            // Read once. An empty country in the default locale gives null, which hides the
            // device-region row.
            java.util.Locale
                .getDefault()
                .country
                .takeIf { it.isNotBlank() }
                ?.let { java.util.Locale("", it).displayCountry }
        }

    // ISO countries known to the JVM, sorted by display name.
    val allCountries: List<Pair<String, String>> =
        remember {
            // Names come from the default locale, so the list is in the user's language. A code
            // with no display name is listed under the code itself. sortedBy compares plain
            // strings rather than using locale collation, so a name starting with an accented
            // letter sorts after Z.
            java.util.Locale
                .getISOCountries()
                .map { code -> code to (java.util.Locale("", code).displayCountry.ifBlank { code }) }
                .sortedBy { (_, name) -> name }
        }

    // Recomputed only when the query changes. Matching is a case-insensitive substring test on the
    // display name after trimming; in an English locale, "uni" keeps United Kingdom and United
    // States but also Tunisia.
    val filtered =
        remember(query.value, allCountries) {
            val q = query.value.trim()
            if (q.isEmpty()) {
                allCountries
            } else {
                allCountries.filter { (_, name) -> name.contains(q, ignoreCase = true) }
            }
        }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(t("Choose region"), color = Theme.textPrimary) },
        text = {
            Column {
                val controlShape = Theme.controlShape
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    placeholder = { Text(t("Search by country name")) },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true,
                    shape = controlShape,
                    colors =
                        OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Theme.textPrimary,
                            unfocusedTextColor = Theme.textPrimary,
                            focusedContainerColor = Theme.background,
                            unfocusedContainerColor = Theme.background,
                            cursorColor = Theme.accent,
                            focusedBorderColor = Theme.accent,
                            unfocusedBorderColor = Theme.divider,
                        ),
                )

                Column(
                    modifier =
                        Modifier
                            .heightIn(max = 360.dp)
                            .verticalScroll(rememberScrollState()),
                ) {
                    // "Use this device's region" is offered only while the search
                    // field is empty and the device reports a region.
                    if (deviceRegionName != null && query.value.isBlank()) {
                        // Selected when no region is stored, since null stands for the device's
                        // own region.
                        CountryPickerRow(
                            name = t("Use this device's region"),
                            subtitle = deviceRegionName,
                            isSelected = currentRegionCode == null,
                            onClick = { onPick(null) },
                        )
                        HorizontalDivider(color = Theme.divider)
                    }
                    // Codes are compared ignoring case, so a stored lower-case code still marks
                    // its row.
                    filtered.forEach { (code, name) ->
                        CountryPickerRow(
                            name = name,
                            subtitle = null,
                            isSelected = currentRegionCode?.equals(code, ignoreCase = true) == true,
                            onClick = { onPick(code) },
                        )
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(t("Cancel")) }
        },
        containerColor = Theme.background,
    )
}

/**
 * The card content of the reason photo section: a loading indicator, the current
 * photo or a placeholder text, an optional error and the photo action buttons.
 */
@Composable
private fun ColumnScope.PhotoSectionContent(
    bitmap: ImageBitmap?,
    scope: CoroutineScope,
    appModel: AppModel,
    isLoading: MutableState<Boolean>,
    errorText: MutableState<String?>,
) {
    SectionHeader(t("Reason photo"))

    Box(modifier = Modifier.padding(top = 14.dp, bottom = 10.dp)) {
        // Loading wins over the photo: while a pick runs, the spinner replaces the current image.
        // The placeholder text shows only when there is neither loading nor a bitmap.
        when {
            isLoading.value -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(140.dp)
                        .clip(Theme.controlShape)
                        .background(Theme.background),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = Theme.accent)
                }
            }
            bitmap != null -> {
                Image(
                    bitmap = bitmap,
                    contentDescription = t("Your current reason photo"),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(160.dp)
                        .clip(Theme.controlShape),
                    contentScale = ContentScale.Crop,
                )
            }
            else -> {
                Text(t("No photo set."), color = Theme.textSecondary, fontSize = 12.sp)
            }
        }
    }

    // The error is only shown here, never cleared; pickPhoto clears it when a new pick starts.
    if (errorText.value != null) {
        Text(
            errorText.value ?: "",
            color = Theme.warm,
            fontSize = 12.sp,
            modifier = Modifier.padding(bottom = 8.dp),
        )
    }

    TextLinkButton(
        if (bitmap == null) t("Add a photo") else t("Change photo"),
        onClick = remember(scope, appModel) {
            // Remembered on scope and appModel, so the click handler from photoPickAction is built
            // once while those stay the same.
            photoPickAction(scope, errorText, isLoading, appModel)
        },
    )
    if (bitmap != null) {
        TextLinkButton(
            t("Remove photo"),
            onClick = remember(appModel) {
                {
                    // Asks the model to drop the photo. The card redraws from appModel.photoBytes,
                    // so it shows whatever the model holds after this call.
                    appModel.updatePhoto(null)
                }
            },
        )
    }
}

/**
 * A plain text label used in the developer section.
 */
@Composable
private fun DeveloperLabel(label: String) {
    Text(label)
}

/**
 * Composed only while developerToolsEnabled is true. Each button sets the model's tier directly,
 * and the selection follows appModel.entitlementTier, so a tier change made elsewhere shows here
 * too.
 */
@Composable
private fun DeveloperSection(
    appModel: AppModel,
) {
    Card {
        SectionHeader(t("Developer"))
        Text(
            text = t("Local-only switch for testing the premium experience before purchases exist. Doesn't touch billing."),
            color = Theme.textSecondary,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 4.dp, bottom = 14.dp),
        )
        SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
            val options = listOf(
                t("Classic") to EntitlementTier.FREE,
                t("Premium") to EntitlementTier.PREMIUM,
            )
            options.forEachIndexed { index, (label, tier) ->
                SegmentedButton(selected = appModel.entitlementTier == tier,
                    onClick = { appModel.updateEntitlementTier(tier) },
                    shape = SegmentedButtonDefaults.itemShape(index = index, count = options.size),
                    colors = SegmentedButtonDefaults.colors(
                        activeContainerColor = Theme.accent, activeContentColor = Theme.onAccent,
                        inactiveContainerColor = Theme.background, inactiveContentColor = Theme.textPrimary,
                    ),
                    label = { Text(label, fontSize = 13.sp) })
            }
        }
    }
}

/**
 * Lets the user correct the recorded baseline; saving hands the edited value
 * to the app model and closes the sheet.
 */
@Composable
private fun BaselineEditSheet(
    appModel: AppModel,
    initialValue: Double,
    onDismiss: () -> Unit,
) {
    // Remembered without a key, so the draft survives recomposition and a later change of
    // initialValue does not reset it. Nothing is saved until Save correction.
    val value = remember { mutableDoubleStateOf(initialValue) }
    // Save passes the draft to correctBaseline and then closes the sheet. Cancel and an outside
    // dismiss both close it without saving.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PrimaryButton(t("Save correction"), onClick = {
                appModel.correctBaseline(value.doubleValue)
                onDismiss()
            })
        },
        dismissButton = {
            TextLinkButton(t("Cancel"), onDismiss)
        },
        text = {
            BaselineEditSheetColumn(listOf(5.0, 10.0, 15.0, 20.0, 30.0, 40.0), value)
        },
    )
}

/**
 * Body of the baseline editor, with no state of its own. The stepper and the quick chips both
 * write the same MutableDoubleState, so picking a chip moves the stepper, and the other way round.
 */
@Composable
private fun BaselineEditSheetColumn(
    quickValues: List<Double>,
    value: MutableDoubleState,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text(
            t("Your daily check-ins are measured against this number."),
            color = Theme.textSecondary,
            fontSize = 13.sp,
        )
        Text(
            t(
                "To record cutting down, use today's check-in. Lowering this number " +
                    "reduces the credit past days show, because they are measured against it."
            ),
            color = Theme.textSecondary,
            fontSize = 12.sp,
        )
        // The stepper stops at 80 a day, the same cap applied to extra habit counts in
        // AlsoCountRow.
        CigaretteCountStepper(
            count = value.doubleValue,
            onChange = { value.doubleValue = it },
            max = 80.0,
            label = t("Baseline cigarettes per day"),
        )
        QuickSelectChipRow(
            values = quickValues,
            selected = value.doubleValue,
            onSelect = { value.doubleValue = it },
        )
    }
}

// ── Premium ──

@Composable
private fun ColumnScope.PremiumSectionContent(isFree: Boolean, appModel: AppModel, onSeeFinish: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The header is skipped when isFree, which is the case where PremiumSection has just drawn
        // the offer card with its own title.
        if (!isFree) SectionHeader(t("Premium"))

        if (appModel.hasGraduated) {
            // The user has reached the finish line, by smoke-free days or by declaring
            // they no longer need the app; every Premium feature is now included.
            Text(t("You made it to the finish line."), color = Theme.textPrimary, fontWeight = FontWeight.SemiBold)
            Text(
                t("Every Premium feature is now included at no charge, on every device you use."),
                color = Theme.textSecondary,
                fontSize = 13.sp,
            )
            TextLinkButton(t("See where you finished"), onClick = onSeeFinish)
            ManageSubscription(appModel)
            // Column is inline, so this return leaves PremiumSectionContent itself. Graduated
            // users therefore never see the progress text or the self-declare link.
            return
        }

        val days = appModel.totalSmokeFreeDays
        // The day count, the required total and the days left are all taken from GraduationPolicy
        // rather than worked out here.
        val remaining = GraduationPolicy.daysRemaining(days)
        Text(t("The finish line"), color = Theme.textPrimary, fontWeight = FontWeight.Medium)
        Text(
            t(
                "%1\$d smoke-free days so far. At %2\$d every Premium feature is " +
                    "included at no charge. %3\$d to go.",
                days, GraduationPolicy.SMOKE_FREE_DAYS_REQUIRED, remaining,
            ),
            color = Theme.textSecondary,
            fontSize = 13.sp,
        )

        // Once the policy allows it, the user may declare themselves graduated.
        if (GraduationPolicy.canSelfDeclare(days)) {
            TextLinkButton(t("I don't need this anymore"), onClick = { appModel.declareGraduated() })
        }

        // Only premium users get the subscription link here. A free user who has not graduated
        // sees the progress text but no management link.
        if (appModel.isPremium) ManageSubscription(appModel)
    }
}

/**
 * The card offering The Long View Premium: a title, a short pitch and a full-width
 * pill button that opens the Premium screen.
 */
@Composable
private fun PremiumOfferCard(onSeePremium: () -> Unit) {
    // The button reverses the card's colors: an onAccent pill with accent text on the accent
    // surface.
    Surface(color = Theme.accent) {
        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                t("The Long View Premium"),
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                t("Money saved, the quit plan, widgets and sync across your devices."),
                fontSize = 14.sp,
            )
            // A clickable Surface in a circle shape, stretched to the card's width, serves as the
            // button.
            Surface(
                onClick = onSeePremium,
                modifier = Modifier.fillMaxWidth(),
                shape = CircleShape,
                color = Theme.onAccent,
                contentColor = Theme.accent,
            ) {
                Text(t("See Premium"), fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Starts the subscription management request unless one is already in flight,
 * clearing any previous status first.
 */
internal fun requestSubscriptionManagement(
    scope: CoroutineScope,
    manageBusy: MutableState<Boolean>,
    manageStatus: MutableState<String?>,
    appModel: AppModel,
    client: AccountClient,
) {
    // While a request is in flight, further clicks return here, so repeated taps do not launch a
    // second request. busy is not reset in this function; runManageSubscription receives the flag
    // along with the status.
    if (manageBusy.value) return
    manageBusy.value = true
    // The previous status is cleared, so an old message does not show beside the new request.
    manageStatus.value = null
    scope.launch { runManageSubscription(appModel, client, manageStatus, manageBusy) }
}

/** The Done button at the bottom of the sync setup sheet. */
@Composable
internal fun syncSetupFinishedButton(onClose: () -> Unit) =
    PrimaryButton(text = t("Done"), onClick = onClose)

/**
 * The "Also count" settings section: the always-counted note, an opt-in row per
 * non-cigarette habit and the switch for nicotine replacements.
 */
@Composable
internal fun ColumnScope.alsoCountSection(appModel: AppModel) {
    SectionHeader(t("Also count"))
    Text(
        t("Cigarettes are always counted. Add anything else you use."),
        color = Theme.textSecondary,
        fontSize = 12.sp,
        modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
    )
    // One opt-in row per entry of Habit.extras, each with its own drafts. A spacer follows every
    // row, the last one included.
    for (habit in Habit.extras) {
        AlsoCountRow(appModel, habit)
        Spacer(Modifier.height(16.dp))
    }
    // Nicotine replacements are only counted, without a money figure.
    SwitchRow(
        label = t("Patch, gum and lozenges"),
        checked = ReplacementCountSettings.isEnabled,
        onCheckedChange = { ReplacementCountSettings.update(it) },
        subtitle = t("Counted on Today, without a money figure"),
    )
}

/** Applies the usage-sharing switch to the shown state and to the stats setting. */
internal fun setUsageSharing(sharesUsageCounts: MutableState<Boolean>, on: Boolean) {
    // The shown state is set first so the switch moves at once. Stats.isEnabled is read back only
    // when the section is composed anew.
    sharesUsageCounts.value = on
    Stats.isEnabled = on
}

// Card with a single switch that turns sharing of usage counts on or off.
@Composable
private fun UsageSharingSection() {
    // Read from Stats only once, when first composed; the toggle handler writes both copies
    // so the switch and Stats stay in step.
    val sharesUsageCounts = remember { mutableStateOf(Stats.isEnabled) }
    Card {
        SwitchRow(
            label = t("Help improve The Long View"),
            checked = sharesUsageCounts.value,
            onCheckedChange = { on -> setUsageSharing(sharesUsageCounts, on) },
        )
    }
}

// Applies the country picked for the life table and closes the country picker.
private fun settingsScreenCountryPicked(appModel: AppModel, isCountryPickerOpen: MutableState<Boolean>, code: String?) {
    // The region is saved before the picker closes. A null code stores the choice to use the
    // device's own region.
    appModel.updateLifeTableRegion(code)
    isCountryPickerOpen.value = false
}

/**
 * Each control writes straight through: the two time fields call AppModel's update methods, and
 * the countdown switch calls CheckInCountdownSettings.update.
 */
@Composable
private fun ColumnScope.RemindersSectionContent(appModel: AppModel) {
    SectionHeader(t("Reminders"))
    Spacer(Modifier.height(12.dp))

    TimeOfDayField(
        t("Daily check-in reminder"),
        t("A gentle nudge to log your day."),
        appModel.settings.dailyReminderTime,
        onChange = appModel::updateDailyReminderTime,
    )

    // Read on every composition, so the switch moves only after the stored setting changes.
    val countdownEnabled = CheckInCountdownSettings.isEnabled()
    SwitchRow(
        label = t("Show the countdown"),
        checked = countdownEnabled,
        onCheckedChange = { CheckInCountdownSettings.update(it) },
        modifier = Modifier.padding(top = 20.dp),
        subtitle = t("How long is left until that time, on your screens. The countdown goes away once you have checked in."),
    )

    // The tray icon row is left out entirely on other systems.
    if (DesktopOs.isWindows) {
        // Windows only: switching to the plain one-color tray icon needs Premium.
        SwitchRow(
            label = t("Plain tray icon"),
            checked = (appModel.effectiveTrayIconStyle == "plain"),
            onCheckedChange = { on ->
                if (appModel.capabilities.allowsWidgets) {
                    // The switch shows as on only when the effective style equals "plain"; any
                    // other value shows it as off. Turning it on stores "plain" and turning it off
                    // stores "app".
                    appModel.chooseTrayIconStyle(if (on) "plain" else "app")
                } else {
                    // Without allowsWidgets a tap only requests an upgrade for tray_icon; the
                    // style is not changed, so the switch stays where it was.
                    appModel.requestUpgrade(feature = "tray_icon")
                }
            },
            modifier = Modifier.padding(top = 20.dp),
            subtitle =
                if (appModel.capabilities.allowsWidgets) {
                    t("Shows a one-color mark in the tray instead of the app icon.")
                } else {
                    t("Classic uses the app icon. Premium can switch to a plain one-color icon.")
                },
        )
    }

    Box(Modifier.padding(top = 20.dp)) {
        TimeOfDayField(
            t("New day starts at"),
            t("Only matters if you're up past midnight. Cigarettes logged before this time count toward the day before."),
            appModel.settings.deadlineLocalTime,
            onChange = appModel::updateDeadlineLocalTime,
        )
    }

    Box(Modifier.padding(top = 16.dp)) {
        Text(
            t("On Windows, reminders only work while the app is open. Closing the window keeps the app running in the system tray so reminders still arrive. Reminders stop if you quit from the tray or restart Windows."),
            color = Theme.textSecondary,
            fontSize = 12.sp,
        )
    }
}

// ── Cards ──

@Composable
private fun RemindersSection(appModel: AppModel) = Card { RemindersSectionContent(appModel) }

/**
 * Both drafts are remembered without keys, so they are seeded only on first composition. Settings
 * changed elsewhere while the card is shown do not refresh the fields.
 */
@Composable
private fun MoneySection(appModel: AppModel) {
    // Drafts of the two fields, seeded from the saved settings; each is saved on commit.
    val priceText = remember { mutableStateOf(appModel.settings.pricePerPack?.let { Format.priceForEditing(it) } ?: "") }
    // The pack count is stored as a Double and shown truncated: 20.0 shows as 20, and 19.5 as 19.
    val packText = remember { mutableStateOf(L10n.count(appModel.settings.cigarettesPerPack.toInt())) }
    Card { moneySectionContent(appModel, priceText, packText) }
}

/**
 * Plain read and write helpers around the two money drafts, used by moneySectionContent.
 */
private fun priceTextValue(priceText: MutableState<String>): String = priceText.value
private fun setPriceTextValue(priceText: MutableState<String>, value: String) { priceText.value = value }
private fun packTextValue(packText: MutableState<String>): String = packText.value
private fun setPackTextValue(packText: MutableState<String>, value: String) { packText.value = value }

/**
 * allowsWidgets decides whether the small window can be used. The same capability gates the plain
 * tray icon in the reminders card.
 */
@Composable
private fun SmallWindowSection(appModel: AppModel) =
    Card { SmallWindowCard(appModel, appModel.capabilities.allowsWidgets) }

/** Shown only while the app lock has turned itself off and the notice is not yet cleared. */
@Composable
private fun AppLockDisarmedNotice() {
    // The card is composed only while disarmedNotice is not null, and messageFor turns the stored
    // reason into the text shown.
    AppLockSettings.disarmedNotice?.let { Card { AppLockDisarmedNoticeCard(AppLockDisarmReason.messageFor(it)) } }
}

@Composable
private fun AlsoCountSection(appModel: AppModel) = Card { alsoCountSection(appModel) }

@Composable
private fun BaselineSection(appModel: AppModel, onEdit: () -> Unit, onOpenCountryPicker: () -> Unit) {
    // The choice is asked for on each composition, and countryDisplayName builds the shown name
    // from the choice's region code and its own country name.
    val choice = appModel.lifeTableChoice()
    val countryName = LifeTableChoiceDisplay.countryDisplayName(choice.regionCode, choice.countryName)
    Card { BaselineCardContent(appModel, choice, countryName, onOpenCountryPicker, onEdit) }
}

@Composable
private fun PremiumSection(appModel: AppModel, onSeeFinish: () -> Unit) {
    // Graduated users count as not free even without Premium, so they never see the offer.
    val isFree = !appModel.hasGraduated && !appModel.isPremium
    if (isFree) {
        // source records where the upgrade request came from; the other upgrade requests in this
        // file pass a feature name or nothing.
        PremiumOfferCard(onSeePremium = { appModel.requestUpgrade(source = "settings") })
    }
    // The card is always drawn; its content depends on isFree and on graduation.
    Card { PremiumSectionContent(isFree, appModel, onSeeFinish) }
}

@Composable
private fun ManageSubscription(appModel: AppModel) {
    // scope, client and the two states are remembered per call site, so each place that shows
    // ManageSubscription has its own busy flag and status.
    val scope = rememberCoroutineScope()
    // Built once on first composition, with the server URL that is current at that moment.
    val client = remember { AccountClient(HttpAccountTransport(), ServerUrl.current) }
    val status = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // busy only changes the label. Clicks while busy are turned away inside
    // requestSubscriptionManagement.
    TextLinkButton(
        if (busy.value) t("Opening…") else t("Manage or cancel subscription"),
        onClick = { requestSubscriptionManagement(scope, busy, status, appModel, client) },
    )
    status.value?.let { Text(it, color = Theme.textSecondary, fontSize = 13.sp) }
}

/** Switching an extra habit on tracks it at 1 a day (10 a day for pouches); off removes it. */
private fun onSwitchChanged(appModel: AppModel, habit: Habit, isPouches: Boolean, on: Boolean) {
    // Switching on passes only the habit and its default count to ExtraHabit. Switching off calls
    // removeExtra for the habit.
    if (on) appModel.setExtra(ExtraHabit(habit, if (isPouches) 10.0 else 1.0)) else appModel.removeExtra(habit)
}

/** Saves the typed price: a blank one clears it, an unparseable one is ignored. */
private fun commitPrice(appModel: AppModel, habit: Habit, extra: ExtraHabit, priceText: MutableState<String>) {
    // Reads as: a blank draft gives null, otherwise parsePrice decides, and a null parse returns
    // without saving. For example, "" clears the price and "abc" changes nothing. The count and
    // units per pack are copied from extra.
    val price = if (priceText.value.isBlank()) null else MoneySaved.parsePrice(priceText.value) ?: return
    appModel.setExtra(ExtraHabit(habit, extra.baselinePerDay, price, extra.unitsPerPack))
}

/** The sync setup sheet: its title, the numbered steps and Done. */
@Composable
fun SyncSetupDialog(onClose: () -> Unit) {
    // Done and an outside dismiss both call onClose. The dialog holds no state of its own.
    AlertDialog(
        onDismissRequest = onClose,
        title = { SyncTitle() },
        text = { SyncSteps() },
        confirmButton = { syncSetupFinishedButton(onClose) },
        containerColor = Theme.background,
    )
}

