package com.ixdetix.desktop.reminder

/** Callbacks for the tray popup's actions. */
class TrayPopupActions(
    val onUpgrade: () -> Unit,
    val onAdd: (Double) -> Unit,
    val onLogToday: () -> Unit,
    val onOpen: () -> Unit,
    val onSync: () -> Unit,
    val onReview: () -> Unit,
    val onShare: () -> Unit,
    val onVisitWebsite: () -> Unit,
    val onFeedback: () -> Unit,
    val onQuit: () -> Unit,
)
