/*
 * Plays onboarding videos inside Compose Desktop by hosting a JavaFX MediaPlayer in a JFXPanel
 * placed through SwingPanel. IntroVideoScreen keeps playback state in remembered Compose state
 * objects. A 200 ms polling coroutine copies the player's time into that state, and effects push
 * it onto the JavaFX overlay. The same action functions (toggle, jump, skip, replay, get started)
 * serve three control surfaces: the FxVideoOverlay, the WindowsIntroPanel and the 1 dp accessible
 * buttons. Each action changes state on the calling thread, queues player commands with
 * Platform.runLater and reports through vtrack. finishOnce ensures onFinish runs once, on the EDT,
 * whichever exit path fires first; WidgetLoopStep plays a bundled looping clip the same way.
 */
package com.ixdetix.desktop.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixdetix.desktop.DesktopOs
import com.ixdetix.desktop.Stats
import com.ixdetix.domain.WalkthroughVideoEntry
import com.ixdetix.domain.WalkthroughVideoList
import com.ixdetix.format.i18n.t
import java.awt.EventQueue
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import javafx.animation.PauseTransition
import javafx.application.Platform
import javafx.embed.swing.JFXPanel
import javafx.geometry.Insets
import javafx.scene.Scene
import javafx.scene.layout.StackPane
import javafx.scene.media.Media
import javafx.scene.media.MediaPlayer
import javafx.util.Duration
import javax.swing.SwingUtilities
import kotlin.math.max
import kotlin.math.min
import kotlin.jvm.internal.Ref
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * First-run intro video: plays the listed remote clip in a JavaFX MediaPlayer under a JavaFX control
 * overlay, with a poster until the player is ready. Calls onFinish when no clip is listed, when playback
 * fails, or when the user moves on.
 */
@Composable
fun IntroVideoScreen(onFinish: () -> Unit) {
    // Fixed at 0.0, this seeds position and is the point that setOnReady and replay seek to.
    val startSecond = 0.0
    // Stays 0.0 until setOnReady reads the clip length. While it is zero, the poll loop leaves
    // position alone and vtrack reports percent as 0.
    val duration = remember { mutableDoubleStateOf(0.0) }
    val position = remember { mutableDoubleStateOf(startSecond) }
    val isPlaying = remember { mutableStateOf(false) }
    val hasEnded = remember { mutableStateOf(false) }
    val hasStartedPlayback = remember { mutableStateOf(false) }
    // Counts seconds of playing time, not position: it grows 0.2 per 200 ms tick while isPlaying
    // is true. Watching the same 10 s twice after a jump back therefore adds about 20.
    val seenInVideo = remember { mutableDoubleStateOf(0.0) }
    // Highest position seen so far; it is only ever raised, by the poll loop and by vtrack.
    val furthest = remember { mutableDoubleStateOf(0.0) }
    // Set by skip and get started, so that disposal does not also report the screen as abandoned.
    val continuedFromVideo = remember { mutableStateOf(false) }
    val showChrome = remember { mutableStateOf(true) }
    val showStartExtras = remember { mutableStateOf(true) }
    // Bumped by jump and by the overlay's reveal action. Each change restarts the auto-hide
    // effect, and the value 0 (no reveal yet) selects the short first delay.
    val revealTick = remember { mutableIntStateOf(0) }
    // One-slot arrays let callbacks on the JavaFX thread publish the player and overlay. They are
    // not Compose state, so writing them causes no recomposition, and every reader checks for
    // null.
    val playerHolder = remember { arrayOfNulls<MediaPlayer>(1) }
    val overlayHolder = remember { arrayOfNulls<FxVideoOverlay>(1) }
    // Shared by every exit path (no clip listed, fallback, skip, get started) so onFinish runs
    // once even when two of them race across threads.
    val finished = remember { AtomicBoolean(false) }
    // Set when the screen leaves composition, so a late clip lookup does not build a player.
    val disposed = remember { AtomicBoolean(false) }
    val labels = FxVideoOverlay.Labels(t("Skip"), t("Replay"), t("See My Time"))
    // Remembered, so the panel and its lookup thread are created once per screen, not on every
    // recomposition.
    val fxPanel = remember {
        // The JavaFX host panel is created at once; a background thread looks up the listed clip, then
        // playback is set up on the JavaFX thread, or the screen finishes if nothing is listed.
        JFXPanel().also { panel ->
            Thread {
                // The clip lookup runs on this daemon thread, off both the EDT and the JavaFX
                // thread. A null result finishes the screen without showing a video.
                val remote = RemoteIntroVideo.listedEntry()
                if (remote == null) Platform.runLater { finishOnce(finished, onFinish) }
                else Platform.runLater {
                    if (!finished.get() && !disposed.get()) startIntroVideo(
                        remote, labels, panel, playerHolder, overlayHolder, isPlaying, position, furthest,
                        duration, hasStartedPlayback, continuedFromVideo, seenInVideo, finished, onFinish,
                        startSecond, hasEnded, revealTick,
                    )
                }
            }.apply { isDaemon = true; name = "tlv-intro-list" }.start()
        }
    }

    // Keep the window body at 16:9 for the panel's width, in a normal (not maximized) window. The flag
    // skips a resize while one is in progress, and only the missing pixels are added or removed.
    DisposableEffect(fxPanel) {
        // Shared by the listener and the first deferred call, so both see the same in-progress
        // flag.
        val resizing = Ref.BooleanRef()
        val onResize = object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                fitWindow(fxPanel, resizing)
            }
        }
        fxPanel.addComponentListener(onResize)
        // Runs the first fit on a later EDT turn, when the panel may already sit in a window. If
        // it does not, fitWindow simply returns.
        SwingUtilities.invokeLater { fitWindow(fxPanel, resizing) }
        onDispose { fxPanel.removeComponentListener(onResize) }
    }

    DisposableEffect(Unit) {
        onDispose {
            // Only playback that began and was not left through skip or get started counts as
            // abandoned. A stall or error fallback after start leaves continuedFromVideo false, so
            // it is reported here as well.
            if (hasStartedPlayback.value && !continuedFromVideo.value) {
                vtrack(position, furthest, duration, "intro_video_abandoned", mapOf("second" to position.doubleValue.toInt(), "seconds" to seenInVideo.doubleValue.toInt()))
            }
            // The holder is read on the JavaFX thread, where the player is used and published, so
            // disposal is queued there.
            disposed.set(true)
            Platform.runLater { playerHolder[0]?.dispose() }
        }
    }

    // Mirror the player's time + advance seen-time (+0.2 s/tick while playing) to drive the overlay.
    LaunchedEffect(Unit) {
        // Runs until the effect leaves composition; cancellation ends it at the delay.
        while (true) {
            kotlinx.coroutines.delay(200)
            // Ticks before startIntroVideo has published a player do nothing.
            val player = playerHolder[0] ?: continue
            // Position is copied only once a duration is known, so nothing moves before the player
            // is ready.
            if (duration.doubleValue > 0.0) {
                position.doubleValue = player.currentTime.toSeconds()
                if (position.doubleValue > furthest.doubleValue) furthest.doubleValue = position.doubleValue
            }
            // The 0.2 matches the 200 ms delay, so seenInVideo approximates seconds of play.
            if (isPlaying.value) seenInVideo.doubleValue += 0.2
        }
    }

    // Control-bar auto-hide: show on load + each action; while playing, hide after 1 s the first time
    // and after 3 s on later reveals.
    LaunchedEffect(revealTick.intValue, isPlaying.value, hasEnded.value) {
        // Keyed on revealTick, isPlaying and hasEnded: any change cancels a pending hide and shows
        // the chrome again.
        showChrome.value = true
        if (isPlaying.value && !hasEnded.value) {
            // The first hide after playback starts waits 1000 ms (revealTick 0). After any reveal,
            // such as a jump, it waits 3000 ms. Paused or ended playback never hides.
            kotlinx.coroutines.delay(if (revealTick.intValue == 0) 1000L else 3000L)
            showChrome.value = false
        }
    }

    // Get Started stays up its own 3 s independent of the control bar.
    LaunchedEffect(hasStartedPlayback.value) {
        if (hasStartedPlayback.value) {
            // Keyed only on hasStartedPlayback, so control-bar reveals do not extend this 3 s.
            kotlinx.coroutines.delay(3000)
            showStartExtras.value = false
        }
    }

    // Push the playback state and control visibility onto the JavaFX overlay whenever they change.
    val controlsVisible = (showChrome.value || !isPlaying.value || hasEnded.value)
    // Controls show while chrome is up, while paused or at the end. Get Started also shows during
    // its own first 3 s after playback starts.
    val startVisible = controlsVisible || showStartExtras.value
    // Position is a key, so during playback this restarts about every 200 ms and sends fresh
    // values to the overlay.
    LaunchedEffect(position.doubleValue, duration.doubleValue, isPlaying.value, hasEnded.value, controlsVisible, startVisible) {
        // Updates made before startIntroVideo sets the overlay are dropped. The next key change
        // sends current values.
        val overlay = overlayHolder[0] ?: return@LaunchedEffect
        // The state values are read when the runnable runs on the JavaFX thread, not when it is
        // queued.
        Platform.runLater {
            overlay.update(
                position.doubleValue, duration.doubleValue, isPlaying.value, hasEnded.value,
                controlsVisible, startVisible,
            )
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .semantics { contentDescription = t("Introduction video") },
        contentAlignment = Alignment.TopStart,
    ) {
        // Windows: WindowsIntroPanel hosts the video panel and its own control buttons.
        // Elsewhere: the JavaFX panel plus tiny Compose controls for assistive technology.
        if (DesktopOs.isWindows) {
            // These labels must stay in the same order as the action list passed below, since
            // WindowsIntroPanel receives them as parallel lists.
            val controlLabels = listOf(
                if (isPlaying.value) t("Pause") else t("Play"),
                t("Back 5 seconds"),
                t("Forward 5 seconds"),
                labels.skip, labels.replay, labels.getStarted,
            )
            // The factory runs once. The update block runs on recomposition and passes the current
            // play/pause label and ended flag to refresh.
            SwingPanel(
                factory = {
                    fxPanel.apply {
                        // Keeps the embedded video panel out of keyboard focus.
                        isFocusable = false
                        isRequestFocusEnabled = false
                    }
                    WindowsIntroPanel(
                        fxPanel, t("Introduction video"), controlLabels,
                        listOf(
                            { toggleAction(playerHolder, startSecond, hasEnded, isPlaying, position, furthest, duration, hasStartedPlayback) },
                            { jump(playerHolder, position, duration, furthest, hasEnded, isPlaying, revealTick, -5.0) },
                            { jump(playerHolder, position, duration, furthest, hasEnded, isPlaying, revealTick, 5.0) },
                            { skipAction(continuedFromVideo, playerHolder, position, seenInVideo, furthest, duration, finished, onFinish) },
                            { repeatAction(playerHolder, startSecond, hasEnded, isPlaying, position, furthest, duration) },
                            { getStartedAction(continuedFromVideo, playerHolder, seenInVideo, position, furthest, duration, finished, onFinish) },
                        ),
                    )
                },
                modifier = Modifier.fillMaxSize(),
                update = { it.refresh(controlLabels[0], hasEnded.value) },
            )
        } else {
        // Elsewhere the JavaFX panel fills the box, and the invisible Compose buttons below sit
        // over its top-left corner.
        SwingPanel(factory = { fxPanel }, modifier = Modifier.fillMaxSize())
        // Compose buttons over the video, with full interactive semantics. Each action runs on the EDT.
        // Replay/Get Started are only present at the end frame.
        Row(Modifier.align(Alignment.TopStart)) {
            // The label follows isPlaying, so assistive technology announces the action a tap
            // would perform.
            VideoAccessibleControl(
                if (isPlaying.value) t("Pause") else t("Play"),
                action = { toggleAction(playerHolder, startSecond, hasEnded, isPlaying, position, furthest, duration, hasStartedPlayback) },
            )
            VideoAccessibleControl(t("Back 5 seconds"), action = { jump(playerHolder, position, duration, furthest, hasEnded, isPlaying, revealTick, -5.0) })
            VideoAccessibleControl(t("Forward 5 seconds"), action = { jump(playerHolder, position, duration, furthest, hasEnded, isPlaying, revealTick, 5.0) })
            VideoAccessibleControl(labels.skip, action = { skipAction(continuedFromVideo, playerHolder, position, seenInVideo, furthest, duration, finished, onFinish) })
            // Replay and Get Started exist in the semantics tree only while hasEnded is true.
            if (hasEnded.value) {
                VideoAccessibleControl(labels.replay, action = { repeatAction(playerHolder, startSecond, hasEnded, isPlaying, position, furthest, duration) })
                VideoAccessibleControl(labels.getStarted, action = { getStartedAction(continuedFromVideo, playerHolder, seenInVideo, position, furthest, duration, finished, onFinish) })
            }
        }
        }
    }
}

/**
 * A 1 dp, labelled, clickable button (Role.Button) over the JavaFX video, for assistive technology.
 * The tap is run on the EDT.
 */
@Composable
fun VideoAccessibleControl(name: String, modifier: Modifier = Modifier, action: () -> Unit) {
    // Remembered and paired with indication = null, so a click draws no ripple on the 1 dp box.
    val source = remember { MutableInteractionSource() }
    // At 1 dp the box is practically invisible, while its click label, role and content
    // description still expose it. The action always runs on the EDT: directly if already there,
    // otherwise queued.
    Box(
        modifier
            .size(1.dp)
            .clickable(
                interactionSource = source, indication = null,
                onClickLabel = name, role = Role.Button,
                onClick = { if (EventQueue.isDispatchThread()) action() else EventQueue.invokeLater { action() } },
            )
            .semantics { contentDescription = name },
    )
}

/**
 * Shows a bundled looping clip with a Continue button and a row of dotCount progress dots, the
 * first dotIndex + 1 of them bright. A failure to load or play calls onContinue.
 */
@Composable
fun WidgetLoopStep(onContinue: () -> Unit, dotIndex: Int = 0, dotCount: Int = 1) {
    val continueLabel = t("Keep In Sync")
    // Holds the player so disposal can release it.
    val playerHolder = remember { arrayOfNulls<MediaPlayer>(1) }
    // Load the bundled clip on the JavaFX thread as soon as the panel is created.
    val fxPanel = remember {
        // Created once, and the clip load is queued on the JavaFX thread right away.
        JFXPanel().also { panel ->
            Platform.runLater { loadWidgetVideo(continueLabel, panel, playerHolder, onContinue, dotCount, dotIndex) }
        }
    }
    DisposableEffect(Unit) {
        // Releases the player on the JavaFX thread when the step leaves composition.
        onDispose { playerHolder[0]?.let { player -> Platform.runLater { player.dispose() } } }
    }
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .semantics { contentDescription = t("Home screen widget preview") },
        contentAlignment = Alignment.TopStart,
    ) {
        SwingPanel(factory = { fxPanel }, modifier = Modifier.fillMaxSize())
        Row(Modifier.align(Alignment.TopStart)) {
            // Accessible twin of the JavaFX Continue button, with the same label and callback.
            VideoAccessibleControl(continueLabel, action = onContinue)
        }
    }
}

/**
 * Adjusts only the window's height so the panel becomes 16:9 at its current width.
 */
private fun fitWindow(panel: JFXPanel, adjusting: Ref.BooleanRef) {
    // Does nothing unless the panel sits in a Frame.
    val window = SwingUtilities.getWindowAncestor(panel) as? java.awt.Frame ?: return
    // Skips the fit while a setSize is in progress, while the window is maximized or iconified,
    // and before the panel has a width.
    if (adjusting.element || window.extendedState != java.awt.Frame.NORMAL || panel.width <= 0) return
    // Height change the panel needs for 16:9 at its current width.
    val delta = (panel.width * 9.0 / 16.0 - panel.height).toInt()
    // A difference under 2 px is left alone, which stops repeated resize events from chasing
    // rounding errors.
    if (kotlin.math.abs(delta) < 2) return                  // converged
    // The flag stays set around setSize, so a resize handled during it does not start another fit.
    adjusting.element = true
    window.setSize(window.width, window.height + delta)
    adjusting.element = false
}

private fun finishOnce(finished: AtomicBoolean, onFinish: () -> Unit) {
    // compareAndSet lets only the first caller through; later calls return at once.
    if (!finished.compareAndSet(false, true)) return
    // onFinish always runs on the EDT, whichever thread called.
    if (EventQueue.isDispatchThread()) {
        onFinish()
    } else {
        EventQueue.invokeLater { onFinish() }
    }
}

// Tracks a video event with the clip length, the furthest second reached (capped at 600) and the
// percent of the clip reached.
private fun vtrack(position: MutableDoubleState, furthest: MutableDoubleState, duration: MutableDoubleState, event: String, props: Map<String, Any> = emptyMap()) {
    // Folds the current position into furthest before reporting.
    if (position.doubleValue > furthest.doubleValue) furthest.doubleValue = position.doubleValue
    // A finished event counts the whole clip as reached, even if polling never caught the last
    // frame.
    if (event == "intro_video_finished") furthest.doubleValue = max(furthest.doubleValue, duration.doubleValue)
    // For example, duration 80 and furthest 60 give 75. Values are capped at 100, and an unknown
    // duration gives 0.
    val percent = if (duration.doubleValue > 0) min(100, (furthest.doubleValue / duration.doubleValue * 100).toInt()) else 0
    // The fixed keys come after props in the map sum, so they win over any same-named keys passed
    // in.
    Stats.track(
        event,
        props + mapOf(
            "length" to duration.doubleValue.toInt(),
            "furthest_secs" to min(600, furthest.doubleValue.toInt()),
            "percent" to percent,
        ),
    )
}

/** Reports a tap on one of the video's buttons, by button id. */
private fun tapped(button: String) {
    // Every control reports its tap under the "intro_video" screen name.
    Stats.tap("intro_video", button)
}

private fun toggleAction(
    playerHolder: Array<MediaPlayer?>,
    startSecond: Double,
    hasEnded: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    position: MutableDoubleState,
    furthest: MutableDoubleState,
    duration: MutableDoubleState,
    hasStartedPlayback: MutableState<Boolean>,
) {
    // A player at the end of the clip stays there on play, so Play after the end replays.
    if (hasEnded.value) return repeatAction(playerHolder, startSecond, hasEnded, isPlaying, position, furthest, duration)
    // Taps before a player exists are ignored and not reported.
    val player = playerHolder[0] ?: return
    tapped("play_pause")
    // State flips at once on the calling thread, while the player command is only queued. The UI
    // does not wait for the player.
    if (isPlaying.value) {
        Platform.runLater { player.pause() }
        isPlaying.value = false
        vtrack(position, furthest, duration, "intro_video_paused", mapOf("second" to position.doubleValue.toInt()))
    } else {
        Platform.runLater { player.play() }
        isPlaying.value = true
        // The first play reports started and later ones resumed. setOnReady also sets
        // hasStartedPlayback, so after autoplay a toggle reports pause and resume.
        if (!hasStartedPlayback.value) {
            hasStartedPlayback.value = true
            vtrack(position, furthest, duration, "intro_video_started")
        } else {
            vtrack(position, furthest, duration, "intro_video_resumed", mapOf("second" to position.doubleValue.toInt()))
        }
    }
}

private fun skipAction(
    continuedFromVideo: MutableState<Boolean>,
    playerHolder: Array<MediaPlayer?>,
    position: MutableDoubleState,
    seenInVideo: MutableDoubleState,
    furthest: MutableDoubleState,
    duration: MutableDoubleState,
    finished: AtomicBoolean,
    onFinish: () -> Unit,
) {
    tapped("skip")
    // Set before finishing, so the disposal effect does not also report abandonment.
    continuedFromVideo.value = true
    // The player is only paused here; it is released when the screen is disposed.
    Platform.runLater { playerHolder[0]?.pause() }
    vtrack(position, furthest, duration, "intro_video_skipped", mapOf("second" to position.doubleValue.toInt(), "seconds" to seenInVideo.doubleValue.toInt()))
    finishOnce(finished, onFinish)
}

private fun repeatAction(
    playerHolder: Array<MediaPlayer?>,
    startSecond: Double,
    hasEnded: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    position: MutableDoubleState,
    furthest: MutableDoubleState,
    duration: MutableDoubleState,
) {
    tapped("replay")
    // Seek and play share one runnable, so they run in that order on the JavaFX thread.
    Platform.runLater { playerHolder[0]?.seek(Duration.seconds(startSecond)); playerHolder[0]?.play() }
    // position is not reset here; the poll loop picks up the new time on its next tick.
    hasEnded.value = false
    isPlaying.value = true
    vtrack(position, furthest, duration, "intro_video_repeated")
}

private fun jump(
    playerHolder: Array<MediaPlayer?>,
    position: MutableDoubleState,
    duration: MutableDoubleState,
    furthest: MutableDoubleState,
    hasEnded: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    revealTick: MutableIntState,
    seconds: Double,
) {
    // Jumps before a player exists are ignored and not reported.
    val player = playerHolder[0] ?: return
    tapped(if (seconds < 0) "jump_back" else "jump_forward")
    val from = position.doubleValue
    // The target is clamped between 0 and 0.3 s before the end. With duration 60 and position 58,
    // +5 gives 59.7; from 2, -5 gives 0. If the duration is unknown, the upper bound is 0.
    val target = (position.doubleValue + seconds).coerceIn(0.0, (duration.doubleValue - 0.3).coerceAtLeast(0.0))
    Platform.runLater { player.seek(Duration.seconds(target)) }
    // Position is set at once, so quick repeated taps build on each other before the poll loop
    // catches up: two +5 taps from 10 reach 20.
    position.doubleValue = target
    // "second" records where the jump started, not where it landed.
    vtrack(position, furthest, duration, "intro_video_jumped", mapOf("direction" to (if (seconds < 0) "back" else "forward"), "second" to from.toInt()))
    // Jumping from the end frame clears the ended state and resumes playback.
    if (hasEnded.value) {
        hasEnded.value = false
        Platform.runLater { player.play() }
        isPlaying.value = true
    }
    // Bumping the tick shows the chrome and restarts the hide timer with its longer delay.
    revealTick.intValue = revealTick.intValue + 1
}

private fun getStartedAction(
    continuedFromVideo: MutableState<Boolean>,
    playerHolder: Array<MediaPlayer?>,
    seenInVideo: MutableDoubleState,
    position: MutableDoubleState,
    furthest: MutableDoubleState,
    duration: MutableDoubleState,
    finished: AtomicBoolean,
    onFinish: () -> Unit,
) {
    tapped("see_my_time")
    // As with skip, this prevents a later abandonment report.
    continuedFromVideo.value = true
    Platform.runLater { playerHolder[0]?.pause() }
    vtrack(position, furthest, duration, "intro_video_get_started", mapOf("seconds" to seenInVideo.doubleValue.toInt()))
    finishOnce(finished, onFinish)
}

private fun startIntroVideo(
    entry: WalkthroughVideoEntry, labels: FxVideoOverlay.Labels, fxPanel: JFXPanel,
    playerHolder: Array<MediaPlayer?>, overlayHolder: Array<FxVideoOverlay?>,
    isPlaying: MutableState<Boolean>, position: MutableDoubleState, furthest: MutableDoubleState,
    duration: MutableDoubleState, hasStartedPlayback: MutableState<Boolean>,
    continuedFromVideo: MutableState<Boolean>, seenInVideo: MutableDoubleState,
    finished: AtomicBoolean, onFinish: () -> Unit, startSecond: Double,
    hasEnded: MutableState<Boolean>, revealTick: MutableIntState,
) {
    // The listed entry's video string is used directly as the Media source.
    val source = entry.video
    try {
        // Local flags captured by the callbacks and watchdogs below. MediaPlayer event handlers
        // and PauseTransition finish handlers run on the JavaFX thread, which is where they are
        // read and written.
        var ready = false
        var fellBack = false
        val player = MediaPlayer(Media(source))
        // Playback is muted.
        player.isMute = true

        // Runs at most once even if error and watchdog both fire. It reports the reason, releases
        // the player and leaves the screen.
        fun fallBack(reason: String) {
            if (fellBack) return
            fellBack = true
            Stats.track("intro_video_fallback", mapOf("reason" to reason))
            runCatching { player.dispose() }
            finishOnce(finished, onFinish)
        }

        // The lambdas are passed in the order FxVideoOverlay.Actions declares them. The last one
        // only bumps revealTick so the overlay can bring the chrome back.
        val overlay = FxVideoOverlay(
            labels,
            FxVideoOverlay.Actions(
                { toggleAction(playerHolder, startSecond, hasEnded, isPlaying, position, furthest, duration, hasStartedPlayback) },
                { skipAction(continuedFromVideo, playerHolder, position, seenInVideo, furthest, duration, finished, onFinish) },
                { repeatAction(playerHolder, startSecond, hasEnded, isPlaying, position, furthest, duration) },
                { jump(playerHolder, position, duration, furthest, hasEnded, isPlaying, revealTick, -5.0) },
                { jump(playerHolder, position, duration, furthest, hasEnded, isPlaying, revealTick, 5.0) },
                { getStartedAction(continuedFromVideo, playerHolder, seenInVideo, position, furthest, duration, finished, onFinish) },
                { revealTick.intValue = revealTick.intValue + 1 },
            ),
        )
        // Reuses the panel's existing scene if one is set; otherwise it makes a black one.
        val scene = fxPanel.scene ?: Scene(javafx.scene.layout.StackPane(), javafx.scene.paint.Color.BLACK)

        // Poster shown until the player is ready, picked for the panel's aspect (16:9 before the panel
        // has a size); without a listed poster, the bundled one is used.
        val panelAspect = if (fxPanel.width > 0 && fxPanel.height > 0) fxPanel.width / fxPanel.height.toDouble() else 16.0 / 9.0
        // A listed poster is loaded in the background (the true flag); otherwise the bundled one
        // is used. If neither exists, no poster layer is built.
        val posterView =
            (entry.bestPoster(panelAspect)?.let { javafx.scene.image.Image(it, true) } ?: RemoteIntroVideo.bundledPoster())
                ?.let { javafx.scene.image.ImageView(it).apply { isPreserveRatio = true; isMouseTransparent = true } }
        // The overlay builds the video layer for this player inside the given scene.
        val videoLayer: javafx.scene.Parent = overlay.wrap(player, scene)
        // The poster sits beneath the video layer and is bound to the stack's size, keeping its
        // ratio, so it fills the panel until hidden.
        val layered: javafx.scene.Parent =
            if (posterView != null) {
                javafx.scene.layout.StackPane(posterView, videoLayer).also {
                    posterView.fitWidthProperty().bind(it.widthProperty())
                    posterView.fitHeightProperty().bind(it.heightProperty())
                }
            } else videoLayer
        // The root is replaced before the scene is attached to the panel.
        scene.root = layered
        fxPanel.scene = scene

        // Give up if the player isn't ready within 5 s, or if it stalls for 5 s after becoming ready.
        val readyWatchdog = PauseTransition(Duration.seconds(5.0)).apply { setOnFinished { if (!ready) fallBack("not_ready") } }
        // Started only from onStalled after the player is ready. A stall before that is left to
        // the ready watchdog.
        val stallWatchdog = PauseTransition(Duration.seconds(WalkthroughVideoList.STALL_SECONDS)).apply { setOnFinished { fallBack("stalled") } }
        // The 5 s ready window starts once the scene and player exist.
        readyWatchdog.play()

        // Runs on the JavaFX thread. It records the length, seeks to startSecond and autoplays,
        // setting the same state a user's play tap would.
        player.setOnReady {
            ready = true
            readyWatchdog.stop()
            // Hiding the poster lets the video layer show through.
            posterView?.isVisible = false
            duration.doubleValue = player.totalDuration.toSeconds()
            player.seek(Duration.seconds(startSecond))
            position.doubleValue = startSecond
            player.play()
            isPlaying.value = true
            // Because this is set here, the Get Started timer starts on autoplay, and disposing
            // the screen before an exit action reports it as abandoned.
            hasStartedPlayback.value = true
            vtrack(position, furthest, duration, "intro_video_started")
        }
        player.setOnStalled { if (ready) stallWatchdog.playFromStart() }
        // Playing again within 5 s of a stall cancels the stall fallback.
        player.setOnPlaying { stallWatchdog.stop() }
        player.setOnEndOfMedia {
            // Ending stops the hide timer and makes Replay and Get Started available.
            isPlaying.value = false
            hasEnded.value = true
            vtrack(position, furthest, duration, "intro_video_finished", mapOf("seconds" to seenInVideo.doubleValue.toInt()))
        }
        // Any media or player error leaves the screen through the same one-time fallback.
        player.setOnError { fallBack("error") }

        // Holders are filled last. If anything above throws, they stay null and the catch block
        // finishes the screen.
        playerHolder[0] = player
        overlayHolder[0] = overlay
    } catch (t: Throwable) {
        // Move on instead of leaving this screen up.
        Stats.track("intro_video_fallback", mapOf("reason" to "error"))
        // A setup failure is reported with the same "error" reason as a playback error.
        finishOnce(finished, onFinish)
    }
}

/**
 * Builds the widget preview scene on the JavaFX thread. Any failure calls onContinue.
 */
private fun loadWidgetVideo(continueLabel: String, fxPanel: JFXPanel, playerHolder: Array<MediaPlayer?>, onContinue: () -> Unit, dotCount: Int, dotIndex: Int) {
    try {
        // The bundled resource is copied into a temp file, deleted at JVM exit, and its file URI
        // is given to Media.
        val tempFile = File.createTempFile("tlv-widget", ".mp4").also { it.deleteOnExit() }
        Thread.currentThread().contextClassLoader.getResourceAsStream("widget_loop.mp4")!!
            .use { input -> tempFile.outputStream().use { output -> input.copyTo(output) } }

        val player = MediaPlayer(Media(tempFile.toURI().toString()))
        player.isMute = true
        // The clip loops for as long as the step is shown.
        player.cycleCount = MediaPlayer.INDEFINITE
        val scene = Scene(StackPane(), javafx.scene.paint.Color.BLACK)

        // Continue button near the bottom, the same width as the slide-dots row beneath it.
        val continueButton = javafx.scene.layout.StackPane(javafx.scene.text.Text(continueLabel).apply { fill = javafx.scene.paint.Color.WHITE ; font = javafx.scene.text.Font.font("System", javafx.scene.text.FontWeight.BOLD, 17.0) }).apply {
            // Fixed at 360 by 54, the same width as the dots row.
            setPrefSize(360.0, 54.0); maxWidth = 360.0; maxHeight = 54.0
            style = "-fx-background-color: #4A7A74; -fx-background-radius: 14; -fx-cursor: hand;"
            // Called on the JavaFX thread, while the accessible twin runs its action on the EDT.
            setOnMouseClicked { onContinue() }
        }
        javafx.scene.layout.StackPane.setAlignment(continueButton, javafx.geometry.Pos.BOTTOM_CENTER)
        // The 40 px bottom margin lifts the button above the dots, which sit 16 px from the
        // bottom.
        javafx.scene.layout.StackPane.setMargin(continueButton, Insets(0.0, 0.0, 40.0, 0.0))
        val slideDots = javafx.scene.layout.HBox(8.0).apply {
            alignment = javafx.geometry.Pos.CENTER
            // Dot i is fully opaque when i <= dotIndex. For example, dotCount 4 and dotIndex 1
            // give two bright dots and two dim ones; dotCount 0 gives an empty row.
            children.addAll(List(dotCount) { i ->
                javafx.scene.layout.Region().apply {
                    prefHeight = 6.0; minHeight = 6.0; maxHeight = 6.0; maxWidth = Double.MAX_VALUE
                    style = "-fx-background-radius: 3; -fx-background-color: " +
                        (if (i <= dotIndex) "rgba(255,255,255,1.0)" else "rgba(255,255,255,0.35)") + ";"
                    // Letting every dot grow makes them share the 360 px row equally, less the 8
                    // px gaps.
                    javafx.scene.layout.HBox.setHgrow(this, javafx.scene.layout.Priority.ALWAYS)
                }
            })
            // A maxHeight of Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the StackPane
            // keeps the row at its preferred height instead of stretching it.
            prefWidth = 360.0; maxWidth = 360.0; maxHeight = Double.NEGATIVE_INFINITY
        }
        javafx.scene.layout.StackPane.setAlignment(slideDots, javafx.geometry.Pos.BOTTOM_CENTER)
        javafx.scene.layout.StackPane.setMargin(slideDots, javafx.geometry.Insets(0.0, 0.0, 16.0, 0.0))
        javafx.scene.layout.StackPane.setMargin(continueButton, Insets(0.0, 0.0, 40.0, 0.0))
        // A blurred, partly transparent cover-mode copy of the video behind a contain-mode foreground view.
        val blurredBackdrop = FxVideoOverlay.coverView(player, scene).apply {
            effect = javafx.scene.effect.GaussianBlur(40.0)
            opacity = 0.75
        }
        val foreground = FxVideoOverlay.containView(player, scene)

        // Layers run back to front: blurred backdrop, sharp video, Continue button, then dots.
        val stack = javafx.scene.layout.StackPane(blurredBackdrop, foreground, continueButton, slideDots).apply {
            style = "-fx-background-color: black;"
        }
        // Clipping to the stack's own size keeps the blur's spread past the edges from being
        // drawn.
        val clip = javafx.scene.shape.Rectangle().apply {
            widthProperty().bind(stack.widthProperty())
            heightProperty().bind(stack.heightProperty())
        }
        stack.clip = clip
        scene.root = stack
        fxPanel.scene = scene

        // Autoplays once the clip is ready.
        player.setOnReady { player.play() }
        // On a playback error, move on rather than keep the user here.
        player.setOnError { onContinue() }
        // Published so the step's disposal can release the player.
        playerHolder[0] = player
    } catch (t: Throwable) {
        // A missing resource, file error or player setup failure skips this step rather than
        // leaving it blank.
        onContinue()
    }
}
