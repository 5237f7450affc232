/*
 * Puts the app in the desktop system tray. A factory builds a popup menu of logging, help, sync
 * and quit actions, wraps it in a TrayIcon, registers it with the system tray and returns a
 * wrapper that later edits that same menu in place. The wrapper keeps the icon, the menu and the
 * "Log today..." item, so later calls can insert or remove an upgrade item, a snooze submenu and
 * disabled header rows at positions found by identity search. Every menu action records a tap
 * through Stats before it runs its callback, and reminder notifications appear as tray balloon
 * messages.
 */
package com.ixdetix.desktop.reminder

import com.ixdetix.desktop.Stats
import com.ixdetix.desktop.report.TrayHelpRows
import com.ixdetix.format.i18n.t
import com.ixdetix.license.SyncSetupCopy
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Image
import java.awt.MenuItem
import java.awt.RenderingHints
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.awt.geom.Arc2D
import java.awt.geom.Line2D
import java.awt.image.BufferedImage
import kotlin.math.cos
import kotlin.math.sin

/**
 * The menu-tray icon + its quick actions. Holds the [trayIcon] so notifications route through the tray,
 * and implements [ReminderScheduler.Notifier] for the reminder system.
 */
class TrayPresence private constructor(
    private val trayIcon: TrayIcon,
    private val menu: java.awt.PopupMenu,
    private val logTodayItem: java.awt.MenuItem,
) : ReminderScheduler.Notifier {

    /** The tray menu's "See the plans" item, shown or hidden by [setUpgradeVisible]. Null until created. */
    internal var upgradeItem: java.awt.MenuItem? = null

    /** The "Remind me later" submenu for the currently pending reminder, or null when none is showing.
     * Held so [offerSnooze] can replace or dismiss it. */
    private var laterMenu: java.awt.Menu? = null

    /** Shows or removes the tray menu's upgrade item. It is inserted at the top of the menu, above the
     * routine actions. */
    fun setUpgradeVisible(visible: Boolean) {
        // upgradeItem is assigned only by createOrNull, after construction; while it is null this
        // call does nothing.
        val item = upgradeItem ?: return
        // Checking presence first makes repeated calls harmless: showing twice inserts once, and
        // hiding an absent item does nothing.
        val present = indexOf(item) >= 0
        if (visible && !present) menu.insert(item, 0)
        if (!visible && present) menu.remove(item)
    }

    /**
     * Offers "Remind me later" choices for the just-popped reminder. Each of [choices] is a title and the
     * action run when it is picked. Any submenu a previous reminder left behind is cleared first; an empty
     * list leaves no submenu.
     */
    fun offerSnooze(choices: List<Pair<String, () -> Unit>>) {
        // Removing the previous submenu before building a new one keeps at most one snooze submenu
        // in the menu.
        laterMenu?.let { menu.remove(it) }
        laterMenu = null
        if (choices.isEmpty()) return
        val later = java.awt.Menu(t("Remind me later"))
        for ((title, action) in choices) {
            later.add(java.awt.MenuItem(title).apply {
                // Each item's closure holds its own action, so a pick runs only that choice; the
                // click itself does not remove the submenu.
                addActionListener { Stats.tap("tray", "remind_later"); action() }
            })
        }
        // Above every existing item.
        menu.insert(later, 0)
        // Remembered so the next offerSnooze, even one given an empty list, can take this submenu
        // out.
        laterMenu = later
    }

    /**
     * Replaces the disabled header rows at the top of the tray menu with [lines]. Stale rows are removed
     * before the fresh ones go in, so the list never accumulates.
     */
    fun updateTopLines(lines: List<String>) {
        // headerItems holds only rows this method inserted, so other menu items are untouched; the
        // insert position is then measured on the menu without them.
        headerItems.forEach { menu.remove(it) }
        // Sit the fresh lines just above the item preceding the "Log today..." row.
        val insertAt = (indexOf(logTodayItem) - 1).coerceAtLeast(0)
        // Disabled rows read as status text and cannot be clicked.
        headerItems = lines.map { java.awt.MenuItem(it).apply { isEnabled = false } }
        // Example: a fresh menu is separator(0), "Add to today"(1), "Log today..."(2), so insertAt
        // is 2-1=1 and two lines land at 1 and 2, between the separator and "Add to today", in
        // list order. If the log item is missing, -1-1=-2 is raised to 0 and the rows go on top.
        headerItems.forEachIndexed { index, item -> menu.insert(item, insertAt + index) }
    }

    /** The position of [target] in the menu, or -1 when it is not a top-level item. */
    private fun indexOf(target: java.awt.MenuItem): Int {
        // Matches by identity rather than equality and scans only top-level entries, so items
        // inside submenus are never found.
        for (i in 0 until menu.itemCount) if (menu.getItem(i) === target) return i
        return -1
    }

    /**
     * Starts empty, so the first updateTopLines has nothing to remove.
     */
    private var headerItems: List<java.awt.MenuItem> = emptyList()

    /** The full-colour app icon, kept so the tray can switch back to it from the plain mark. */
    private val appImage = trayIcon.image

    /**
     * Re-skins the tray icon: plain mode shows a line-drawn mark, white on a dark taskbar and black
     * otherwise; vivid mode shows the full-colour [appImage].
     */
    fun setIconStyle(plain: Boolean, darkTaskbar: Boolean) {
        // The vivid image is the one captured at construction, while the plain mark is redrawn on
        // every call.
        trayIcon.image = if (plain) plainMark(if (darkTaskbar) Color.WHITE else Color.BLACK) else appImage
    }

    /** A line-drawn, background-free mark in [color]: a horizon rule over a sun arc with rays. */
    private fun plainMark(color: Color): Image {
        // A 32x32 ARGB canvas starts fully transparent, so only the strokes show on the taskbar.
        val size = 32
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.color = color
        g.stroke = BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
        // With the horizon at y=21 and centre x=16, the arc's box at (8,13) of size 16 drawn from
        // 0 to 180 degrees is the upper half of a radius-8 circle resting on the horizon.
        val horizon = 21.0
        val cx = 16.0
        // Horizon rule.
        g.draw(Line2D.Double(4.0, horizon, 28.0, horizon))
        // Sun arc just above it.
        g.draw(Arc2D.Double(cx - 8, horizon - 8, 16.0, 16.0, 0.0, 180.0, Arc2D.OPEN))
        // Three rays.
        for (deg in listOf(30.0, 90.0, 150.0)) {
            val r = Math.toRadians(deg)
            // Each ray runs from radius 11.5 to 15.5 and subtracts sin because y grows downward;
            // at 90 degrees it goes from (16, 9.5) up to (16, 5.5).
            g.draw(Line2D.Double(cx + 11.5 * cos(r), horizon - 11.5 * sin(r), cx + 15.5 * cos(r), horizon - 15.5 * sin(r)))
        }
        // Releases the drawing context; the finished image stays usable.
        g.dispose()
        return img
    }

    override fun notify(title: String, body: String) {
        // Reminder text shows as an informational balloon on the tray icon.
        trayIcon.displayMessage(title, body, TrayIcon.MessageType.INFO)
    }

    /**
     * Takes the icon off the system tray; the menu and references held here stay as they are.
     */
    fun remove() {
        // Any failure while removing the icon is ignored.
        runCatching { SystemTray.getSystemTray().remove(trayIcon) }
    }

    companion object {
        /**
         * Creates and installs the tray icon, or returns null when the tray isn't available on this
         * desktop, the icon resource is missing, or creation throws. The app continues normally without
         * a tray surface.
         *
         * [onAdd] backs the tray's "Add to today" submenu (+1, +2).
         */
        fun createOrNull(
            iconResourcePath: String,
            tooltip: String,
            onOpen: () -> Unit,
            onQuit: () -> Unit,
            onLogToday: () -> Unit,
            onSync: () -> Unit,
            onReview: () -> Unit,
            onShare: () -> Unit,
            onVisitWebsite: () -> Unit,
            onFeedback: () -> Unit,
            onClickAt: ((Int, Int) -> Unit)? = null,
            onUpgrade: () -> Unit = {},
            onAdd: (Double) -> Unit = {},
        ): TrayPresence? {
            // Checked before any building, so a desktop without a tray gets null and no menu is
            // created.
            if (!SystemTray.isSupported()) return null
            return try {
                // A missing resource returns null straight out of the function, from inside the
                // try.
                val resource = TrayPresence::class.java.getResource(iconResourcePath) ?: return null
                val image = Toolkit.getDefaultToolkit().getImage(resource)

                val logTodayItem = java.awt.MenuItem(t("Log today...")).apply {
                    addActionListener { Stats.tap("tray", "log_today"); onLogToday() }
                }
                val menu = java.awt.PopupMenu()
                // The leading separator is the row that header lines from updateTopLines are
                // placed after.
                menu.addSeparator()
                val addItem = java.awt.Menu(t("Add to today")).apply {
                    add(java.awt.MenuItem("+1").apply {
                        addActionListener { Stats.tap("tray", "add_one"); onAdd(1.0) }
                    })
                    add(java.awt.MenuItem("+2").apply {
                        addActionListener { Stats.tap("tray", "add_two"); onAdd(2.0) }
                    })
                    add(java.awt.MenuItem(t("Set today\u2019s count...")).apply {
                        // "Set today's count..." opens the same flow as the "Log today..." row.
                        addActionListener { Stats.tap("tray", "set_count"); onLogToday() }
                    })
                }
                menu.add(addItem)
                menu.add(logTodayItem)
                val openItem = java.awt.MenuItem(t("Open The Long View")).apply {
                    addActionListener { Stats.tap("tray", "open"); onOpen() }
                }
                menu.add(openItem)
                menu.addSeparator()
                // Actions for the help rows, in the order TrayHelpRows.rows() lists them.
                val helpActions = listOf(
                    onReview,
                    onShare,
                    onFeedback,
                    onVisitWebsite,
                )
                // Rows are matched to helpActions by position, so rows() must list them in the
                // order review, share, feedback, website.
                TrayHelpRows.rows().forEachIndexed { index, r ->
                    menu.add(MenuItem(r.label).apply {
                        addActionListener {
                            Stats.tap("tray", r.tag)
                            helpActions[index]()
                        }
                    })
                }
                // The row title is the sync setup title with an ellipsis added.
                menu.add(MenuItem("${SyncSetupCopy.TITLE}...").apply {
                    addActionListener { Stats.tap("tray", "sync"); onSync() }
                })
                menu.addSeparator()
                menu.add(MenuItem(t("Quit The Long View")).apply {
                    addActionListener { Stats.tap("tray", "quit"); onQuit() }
                })

                // With a click locator the caller gets the pointer position on release and shows its own
                // popup; otherwise the tray icon carries [menu] itself.
                val trayIcon = if (onClickAt != null) TrayIcon(image, tooltip)
                else TrayIcon(image, tooltip, menu)
                // The listener fires on mouse release; if the pointer position cannot be read,
                // nothing is shown.
                if (onClickAt != null) {
                    trayIcon.addMouseListener(object : java.awt.event.MouseAdapter() {
                        override fun mouseReleased(e: java.awt.event.MouseEvent) {
                            val at = java.awt.MouseInfo.getPointerInfo()?.location ?: return
                            Stats.tap("tray", "icon_popup")
                            onClickAt(at.x, at.y)
                        }
                    })
                }
                // Lets the tray scale the image to its own slot size.
                trayIcon.isImageAutoSize = true
                // Double-click the tray icon → straight to the log-today flow.
                trayIcon.addActionListener { Stats.tap("tray", "icon_open"); onLogToday() }
                // Registration happens before the wrapper exists, so if it throws, the catch below
                // returns null and no wrapper is created.
                SystemTray.getSystemTray().add(trayIcon)

                // The upgrade item is built here but not inserted; it stays hidden until
                // setUpgradeVisible(true).
                TrayPresence(trayIcon, menu, logTodayItem).also { presence ->
                    presence.upgradeItem = java.awt.MenuItem(t("See the plans")).apply {
                        addActionListener { Stats.tap("tray", "upgrade"); onUpgrade() }
                    }
                }
            } catch (_: Throwable) {
                // Catching Throwable turns any failure during setup, errors included, into a null
                // result.
                null // no tray = no tray item, not a crash
            }
        }
    }
}
