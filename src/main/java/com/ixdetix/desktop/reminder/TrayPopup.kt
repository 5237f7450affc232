/*
 * Renders the tray dropdown menu and hosts it in a borderless, always-on-top window.
 * TrayPopupWindow sizes and positions the window, then composes TrayPopupContent, which stacks an
 * optional upgrade card, gray status lines, the collapsible "Add to today" section, action rows
 * and help rows. Every clickable row first calls Stats.tap with "tray" and a tag, then the
 * matching TrayPopupActions callback, then close, so any choice except toggling the accordion
 * dismisses the popup. The private Row overload, SubRow and Divider keep spacing and colors
 * uniform, and the window also closes itself when it loses focus.
 */
package com.ixdetix.desktop.reminder

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.StarRate
import androidx.compose.material.icons.outlined.AddCircleOutline
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.RateReview
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.Theme
import com.ixdetix.desktop.report.TrayHelpRows
import com.ixdetix.format.i18n.t
import com.ixdetix.license.SyncSetupCopy
import java.awt.Point
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

/**
 * The dropdown content: an optional upgrade card, the status lines, the
 * "Add to today" accordion with its +1/+2 sub-rows, and the action rows;
 * the four help rows come from [TrayHelpRows].
 */
@Composable
internal fun TrayPopupContent(
    lines: List<String>,
    showUpgrade: Boolean,
    actions: TrayPopupActions,
    close: () -> Unit,
) {
    // The accordion state lives only in this composition, so each new popup window starts
    // collapsed.
    var addOpen by remember { mutableStateOf(false) }
    // The 430dp width matches the window width set in TrayPopupWindow, and the transparent window
    // lets the rounded corners and shadow show.
    Surface(
        modifier = Modifier.width(430.dp),
        shape = RoundedCornerShape(14.dp),
        color = Theme.background,
        border = BorderStroke(1.dp, Theme.textSecondary.copy(alpha = 0.25f)),
        shadowElevation = 6.dp,
    ) {
        Column(modifier = Modifier.padding(vertical = 8.dp)) {
            if (showUpgrade) {
                // The card's handler closes the popup itself, because UpgradeCard never calls
                // close.
                UpgradeCard(onClick = { Stats.tap("tray", "upgrade_card"); actions.onUpgrade(); close() })
                Divider()
            }
            // Status lines lead the menu as gray info rows.
            for (line in lines) {
                // Lines appear in list order; an empty list leaves only the divider below.
                Text(
                    line,
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 5.dp),
                    color = Theme.textSecondary.copy(alpha = 0.7f),
                    fontSize = 13.sp,
                )
            }
            Divider()
            // Accordion header (icon, title, chevron), full-width clickable.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clickable { Stats.tap("tray", "add_to_today"); addOpen = !addOpen }
                    .padding(horizontal = 18.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Clicking this header only flips addOpen and never calls close, so the menu stays
                // open to show the sub-rows.
                Icon(Icons.Outlined.AddCircleOutline, contentDescription = null,
                    modifier = Modifier.size(18.dp), tint = Theme.textPrimary)
                Spacer(Modifier.width(12.dp))
                // weight(1f) takes the remaining width, which pushes the chevron to the right
                // edge.
                Text(t("Add to today"), modifier = Modifier.weight(1f),
                    color = Theme.textPrimary, fontSize = 14.sp)
                // The chevron points down when expanded and right when collapsed.
                Icon(
                    if (addOpen) Icons.Filled.KeyboardArrowDown else Icons.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Theme.textSecondary,
                )
            }
            // SubRow does not call close, so each sub-row lambda closes the popup after its
            // action; +1 and +2 pass 1.0 and 2.0 to onAdd, and the count row reuses onLogToday.
            if (addOpen) {
                SubRow("+1") { Stats.tap("tray", "add_one"); actions.onAdd(1.0); close() }
                SubRow("+2") { Stats.tap("tray", "add_two"); actions.onAdd(2.0); close() }
                SubRow(t("Set today’s count...")) { Stats.tap("tray", "set_count"); actions.onLogToday(); close() }
            }
            // These calls resolve to the private Row overload below through their icon-first
            // arguments, while the header above resolves to the Compose layout Row.
            MenuRow(Icons.Outlined.EditNote, t("Log today..."),
                { Stats.tap("tray", "log_today"); actions.onLogToday() }, close)
            MenuRow(Icons.Outlined.OpenInNew, t("Open The Long View"),
                { Stats.tap("tray", "open"); actions.onOpen() }, close)

            Divider()

            // Help rows take their labels and tags from TrayHelpRows; icons
            // and actions are matched to them by index.
            val help = TrayHelpRows.rows()
            val helpIcons = listOf(
                Icons.Outlined.RateReview,
                Icons.Outlined.Share,
                Icons.Outlined.Lightbulb,
                Icons.Outlined.Language,
            )
            val helpActions = listOf(
                actions.onReview,
                actions.onShare,
                actions.onFeedback,
                actions.onVisitWebsite,
            )
            help.forEachIndexed { i, r ->
                MenuRow(helpIcons[i], r.label, { Stats.tap("tray", r.tag); helpActions[i]() }, close)
            }
            // The sync title is SyncSetupCopy.TITLE with an ellipsis appended, and it is not
            // passed through t.
            MenuRow(Icons.Outlined.Sync, "${SyncSetupCopy.TITLE}...",
                { Stats.tap("tray", "sync"); actions.onSync() }, close)
            Divider()
            // Quit sits alone after a final divider, and like every Row it calls close after
            // onQuit.
            MenuRow(Icons.Outlined.PowerSettingsNew, t("Quit The Long View"),
                { Stats.tap("tray", "quit"); actions.onQuit() }, close)
        }
    }
}

/** The upgrade banner at the top of the popup; the whole card is clickable. */
@Composable
private fun UpgradeCard(onClick: () -> Unit) {
    // One color is shared by the card background and the pill text.
    val teal = Color(0xFF4E7773)
    Box(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Clipping comes before background and clickable, so both the fill and the click ripple
        // stay inside the rounded shape.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(teal)
                .clickable(onClick = onClick)
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.StarRate,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Color.White,
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the two text lines the space between the icon and the pill, and
            // maxLines = 1 keeps long translations from making the card taller.
            Column(modifier = Modifier.weight(1f)) {
                Text(t("Keep your numbers going"), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text(t("Plan, savings, timeline"), color = Color.White.copy(alpha = 0.82f), fontSize = 11.sp, maxLines = 1)
            }
            Spacer(Modifier.width(8.dp))
            // Solid white pill with teal text.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color.White)
                    .padding(horizontal = 14.dp, vertical = 7.dp),
            ) {
                // The pill has no click handler of its own, so clicks on it reach the card's
                // handler.
                Text(
                    t("See the plans"),
                    color = teal,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * An icon-and-title menu row that runs action and then close on click.
 */
@Composable
private fun MenuRow(icon: ImageVector, title: String, action: () -> Unit, close: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { action(); close() }
            .padding(horizontal = 18.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = Theme.textPrimary)
        Spacer(Modifier.width(12.dp))
        Text(title, color = Theme.textPrimary, fontSize = 14.sp)
    }
}

/** An indented sub-row of the "Add to today" accordion. */
@Composable
private fun SubRow(title: String, action: () -> Unit) {
    // The 48dp start padding aligns sub-row text with the header title: 18dp padding plus the 18dp
    // icon plus the 12dp spacer.
    Text(
        title,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = action)
            .padding(start = 48.dp, top = 8.dp, bottom = 8.dp),
        color = Theme.textPrimary,
        fontSize = 14.sp,
    )
}

/**
 * Draws a 1dp line inset 14dp on each side, with 4dp above and below, so each divider adds 9dp of
 * height; its color matches the Surface border.
 */
@Composable
private fun Divider() {
    Spacer(Modifier.height(4.dp))
    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp).height(1.dp).background(Theme.textSecondary.copy(alpha = 0.25f)))
    Spacer(Modifier.height(4.dp))
}

/**
 * The popup as its own undecorated, transparent, always-on-top window,
 * placed at [at]; it closes when it loses focus.
 */
@Composable
fun TrayPopupWindow(
    at: Point,
    lines: List<String>,
    showUpgrade: Boolean,
    actions: TrayPopupActions,
    onClose: () -> Unit,
) {
    // The upgrade card adds height above the menu, so the window is taller
    // when it's shown.
    val h = if (showUpgrade) 600.dp else 490.dp
    // onCloseRequest, row clicks and focus loss all call onClose.
    Window(
        onCloseRequest = onClose,
        state = rememberWindowState(size = DpSize(430.dp, h)),
        title = "The Long View",
        undecorated = true,
        transparent = true,
        resizable = false,
        alwaysOnTop = true,
    ) {
        // Keyed on Unit, the effect runs once after the window is created, when window.width and
        // height hold the requested size. For a 430 by 490 window at scale 1 and a click at (1900,
        // 1060), the top-left corner lands at (1470, 570).
        LaunchedEffect(Unit) {
            // Anchor the bottom-right corner at the clicked point.
            window.setLocation(at.x - window.width, at.y - window.height)
            // The listener closes the popup when focus moves elsewhere, such as after a click
            // outside it.
            window.addWindowFocusListener(object : WindowAdapter() {
                override fun windowLostFocus(e: WindowEvent) = onClose()
            })
        }
        // onClose also serves as the content's close, so picking a row ends the popup the same way
        // focus loss does.
        TrayPopupContent(lines, showUpgrade, actions, onClose)
    }
}
