/*
 * Shows the release notes in three places: a Settings card with the newest release, an
 * automatic overlay after the installed version changes, and a dialog listing every release.
 * WhatsNewSheetHost decides once at launch by comparing the stored last-seen version with the
 * installed one. It always records the installed version, then keeps the chosen release in state
 * until whatsNewMayShow allows display. While the overlay is composed, isWhatsNewShowing is true.
 * Every list draws its entries through WhatsNewRow, which resolves icon names with whatsNewIcon,
 * and each show, close and opt-out is logged through Stats.
 */
package com.ixdetix.desktop.whatsnew

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.AllInclusive
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DesktopWindows
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdetix.desktop.AppModel
import com.ixdetix.desktop.Card
import com.ixdetix.desktop.PrimaryButton
import com.ixdetix.desktop.SecondaryButton
import com.ixdetix.desktop.SectionHeader
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.update.InstalledVersion
import com.ixdetix.domain.ReverseTrial
import com.ixdetix.format.WhatsNew
import com.ixdetix.format.WhatsNewSeen
import com.ixdetix.format.i18n.t

/**
 * Passed to every WhatsNew.releases call, so the card, the overlay and the dialog all read the
 * same platform's release list. The list tags desktop items "windows" only, so Linux reads them too.
 */
private const val PLATFORM = "windows"

/** The releases after [lastSeen] up to [current], newest first. */
private fun WhatsNewSeen.unseen(releases: List<WhatsNew.Release>, lastSeen: String, current: String): List<WhatsNew.Release> =
    releases.filter { compare(it.version, lastSeen) > 0 && compare(it.version, current) <= 0 }

/**
 * Matches the icon name exactly and case-sensitively. Any other name, including an empty one,
 * falls back to Info, so a misspelled name still draws an icon instead of failing.
 */
fun whatsNewIcon(name: String): ImageVector = when (name) {
    "BugReport" -> Icons.Filled.BugReport
    "Public" -> Icons.Filled.Public
    "School" -> Icons.Filled.School
    "Lightbulb" -> Icons.Filled.Lightbulb
    "Language" -> Icons.Filled.Language
    "AccountCircle" -> Icons.Filled.AccountCircle
    "DesktopWindows" -> Icons.Filled.DesktopWindows
    "AllInclusive" -> Icons.Filled.AllInclusive
    "Mic" -> Icons.Filled.Mic
    "Lock" -> Icons.Filled.Lock
    "Sell" -> Icons.Filled.Sell
    "Star" -> Icons.Filled.Star
    "Sync" -> Icons.Filled.Sync
    "Tune" -> Icons.Filled.Tune
    "Email" -> Icons.Filled.Email
    "Timer" -> Icons.Filled.Timer
    "Payments" -> Icons.Filled.Payments
    "Settings" -> Icons.Filled.Settings
    "CheckCircle" -> Icons.Filled.CheckCircle
    else -> Icons.Filled.Info
}

// MARK: - What's New card (Settings)

@Composable
fun WhatsNewCard() {
    // Treats the first release in the list as the newest. If the list is empty, or that release
    // has no items, the card is not drawn at all.
    val newest = WhatsNew.releases(PLATFORM).firstOrNull() ?: return
    if (newest.items.isEmpty()) return

    // Held only for this composition, so the dialog starts closed again whenever the card
    // re-enters composition.
    var isShowingAll by remember { mutableStateOf(false) }

    Card {
        SectionHeader(t("What’s New"))
        Column(
            modifier = Modifier.padding(top = 4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            newest.items.forEach { item -> WhatsNewRow(item) }
        }
        // With zero content padding the button adds no inset of its own around the link text.
        TextButton(
            onClick = {
                Stats.tap("settings", "see_every_release")
                isShowingAll = true
            },
            contentPadding = PaddingValues(0.dp),
        ) {
            Text(t("See every release"), color = Theme.accent, fontSize = 11.sp)
        }
    }

    // Composed outside the Card and shown while the flag is true. Its onDismiss clears the flag,
    // which removes the dialog.
    if (isShowingAll) AllReleasesDialog(onDismiss = { isShowingAll = false })
}

// MARK: - Auto display sheet

/** Whether the auto "What's New" sheet is currently on screen. */
var isWhatsNewShowing by mutableStateOf(false)
    /**
     * Only this file can write it, and only the DisposableEffect in WhatsNewSheetHost does so.
     */
    private set

@Composable
fun WhatsNewSheetHost(appModel: AppModel) {
    // Holds the release to display, and null means nothing to show. The launch effect sets it
    // once, and closing or opting out clears it.
    var pending by remember { mutableStateOf<WhatsNew.Release?>(null) }

    // Runs once each time the host enters composition. If the installed version is unknown, it
    // returns before storing anything, so no watermark is recorded.
    LaunchedEffect(Unit) {
        val current = InstalledVersion.current?.toString() ?: return@LaunchedEffect
        val last = WhatsNewSettings.lastSeen()
        // A missing stored version is treated as a first install. In both cases the current
        // version is recorded and nothing is shown.
        if (last == null || WhatsNewSettings.optedOut()) {
            // First install, or the user opted out: baseline silently.
            WhatsNewSettings.markSeen(current)
            return@LaunchedEffect
        }
        // WhatsNewSeen decides whether the step from last to current warrants the sheet. Only the
        // first unseen entry's items are used, and an empty list is substituted when none is
        // found. The release is rebuilt with the installed version, so the heading always names
        // the current version. An empty list makes the overlay show its "Bug fixes and
        // improvements" note.
        if (WhatsNewSeen.shouldShow(current, last, hasItems = true)) {
            val items = WhatsNewSeen.unseen(WhatsNew.releases(PLATFORM), last, current).firstOrNull()?.items
                ?: emptyList()
            pending = WhatsNew.Release(current, items)
        }
        // Always advance the watermark.
        WhatsNewSettings.markSeen(current)
    }

    // The gate is checked again on every recomposition. Until it passes, nothing below is
    // composed, but pending keeps its value.
    pending?.let { shown ->
        // Don't slide this up over a first-run screen or another
        // foreground prompt (trial notice, upgrade or existing offer).
        // Hold the `pending` decision until the coast is clear.
        if (!whatsNewMayShow(
                offerShowing = appModel.showUpgradePrompt || appModel.isShowingExistingOffer ||
                    appModel.pendingTrialNotice != ReverseTrial.Notice.NONE,
                isOnboarded = appModel.isOnboarded,
            )
        ) return@let
        // Keyed on the release, so a recomposition does not log again. If the gate hides the
        // overlay and later lets it back, the effect restarts and logs "shown" a second time.
        LaunchedEffect(shown) { Stats.whatsNewFlow("shown", "auto") }
        // Sets the flag while the overlay is in composition. onDispose clears it both when the
        // gate hides the overlay and when pending becomes null.
        DisposableEffect(Unit) {
            isWhatsNewShowing = true
            onDispose { isWhatsNewShowing = false }
        }
        // Both callbacks clear pending, which removes the overlay. Opting out also stores the
        // opt-out, so later launches take the silent branch at the opted-out check.
        WhatsNewOverlay(
            release = shown,
            onClose = {
                Stats.whatsNewFlow("closed", "auto")
                pending = null
            },
            onOptOut = {
                Stats.whatsNewFlow("dont_show_on", "auto")
                WhatsNewSettings.optOut()
                pending = null
            },
        )
    }
}

/**
 * Returns true only when onboarding is done and no offer is up. For example, onboarded with no
 * offer gives true, while any offer, or not being onboarded, gives false.
 */
fun whatsNewMayShow(offerShowing: Boolean, isOnboarded: Boolean): Boolean = isOnboarded && !offerShowing

@Composable
fun WhatsNewOverlay(
    release: WhatsNew.Release,
    onClose: () -> Unit,
    onOptOut: () -> Unit,
) {
    // In-window overlay: a full-window scrim blocks input and closes on
    // tap; the floating card scrolls only if it must.
    val scrimInteraction = remember { MutableInteractionSource() }
    // A full-window scrim, clickable with no indication so it shows no ripple. A tap anywhere
    // outside the card closes the overlay the same way Done does, after logging its own tap.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable(interactionSource = scrimInteraction, indication = null) {
                // Logs which control closed the overlay. The host's onClose then logs the shared
                // "closed" flow event.
                Stats.tap("whats_new", "close_backdrop")
                onClose()
            },
        contentAlignment = Alignment.Center,
    ) {
        // An empty click handler on the card consumes taps inside it, so they never reach the
        // scrim and close the overlay.
        val cardInteraction = remember { MutableInteractionSource() }
        // The outer padding keeps a 24dp margin from the window edge, and the card is capped at
        // 520 by 560dp. Clipping comes before the background so the fill is rounded, and the inner
        // padding comes last so it insets the content.
        Column(
            modifier = Modifier
                .padding(24.dp)
                .widthIn(max = 520.dp)
                .heightIn(max = 560.dp)
                .clip(RoundedCornerShape(28.dp))
                .background(Theme.background)
                .clickable(interactionSource = cardInteraction, indication = null) { }
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Pinned above the scroll so the header and the Done button
            // stay put however much the feature list scrolls.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title and Done sit on one row, pushed to opposite ends by SpaceBetween.
                Text(t("What’s New"), color = Theme.textPrimary, fontSize = 22.sp)
                TextButton(onClick = {
                    Stats.tap("whats_new", "close")
                    onClose()
                }) { Text(t("Done"), color = Theme.accent) }
            }
            // With no items, a large centred version heading and a generic note fill at least
            // 220dp, so the card does not collapse to just its header and button.
            if (release.items.isEmpty()) {
                // Empty release entries: centre a plain
                // "Bug fixes and improvements" note.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 220.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        t("Version %1\$s", release.version),
                        color = Theme.textPrimary,
                        fontSize = 26.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = Theme.displaySerif,
                    )
                    Text(
                        t("Bug fixes and improvements"),
                        color = Theme.textSecondary,
                        fontSize = 16.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 10.dp),
                    )
                }
            } else {
                // Here the version is a small caption above the list, unlike the large heading
                // used in the empty case.
                Text(
                    t("Version %1\$s", release.version),
                    color = Theme.textSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                // Only the list scrolls.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    release.items.forEach { item -> WhatsNewRow(item) }
                }
            }
            // Adds a fixed gap so the opt-out button does not touch the list or the note above it.
            Spacer(Modifier.height(8.dp))
            // Calls onOptOut. In the host, this stores the opt-out as well as clearing pending.
            SecondaryButton(t("Don’t show again"), onClick = {
                Stats.tap("whats_new", "dont_show_again")
                onOptOut()
            })
        }
    }
}

/**
 * Shared by the card, the overlay and the dialog. Title and body both go through t(), so item text
 * serves as translation keys. An empty body skips the second line.
 */
@Composable
private fun WhatsNewRow(item: WhatsNew.Item) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon is decorative, so its contentDescription is null. Its fixed 20dp width keeps
        // every title starting in the same column.
        Icon(
            whatsNewIcon(item.materialIcon),
            contentDescription = null,
            tint = Theme.accent,
            modifier = Modifier.width(20.dp).padding(top = 2.dp),
        )
        Spacer(Modifier.width(10.dp))
        Column {
            Text(t(item.title), color = Theme.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            if (item.body.isNotEmpty()) {
                Text(t(item.body), color = Theme.textSecondary, fontSize = 12.sp)
            }
        }
    }
}

// MARK: - See every release

@Composable
fun AllReleasesDialog(onDismiss: () -> Unit) {
    // Logs "shown" once when the dialog enters composition.
    LaunchedEffect(Unit) { Stats.whatsNewFlow("shown", "settings") }
    // Shared by the dismiss request and the Done button, so both ways out log "closed" before
    // onDismiss clears the caller's flag.
    val close = {
        Stats.whatsNewFlow("closed", "settings")
        onDismiss()
    }
    AlertDialog(
        onDismissRequest = close,
        confirmButton = {
            PrimaryButton(t("Done"), tag = "all_releases_done", onClick = close)
        },
        title = { Text(t("What’s New")) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // Lists every release for the platform. Only the first heading gets the "Version"
                // prefix, and the rest show the raw version string. A release with no items shows
                // only its heading.
                WhatsNew.releases(PLATFORM).forEachIndexed { index, release ->
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            if (index == 0) {
                                t("Version %1\$s", release.version)
                            } else {
                                release.version
                            },
                            color = Theme.textSecondary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        release.items.forEach { item -> WhatsNewRow(item) }
                    }
                }
            }
        },
        containerColor = Theme.background,
    )
}
