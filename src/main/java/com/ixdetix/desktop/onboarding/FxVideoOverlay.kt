package com.ixdetix.desktop.onboarding

import javafx.animation.FadeTransition
import javafx.beans.InvalidationListener
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.geometry.VPos
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.canvas.Canvas
import javafx.scene.effect.GaussianBlur
import javafx.scene.layout.HBox
import javafx.scene.layout.StackPane
import javafx.scene.media.MediaPlayer
import javafx.scene.media.MediaView
import javafx.scene.paint.Color
import javafx.scene.shape.ArcType
import javafx.scene.shape.Circle
import javafx.scene.shape.Polygon
import javafx.scene.shape.Rectangle
import javafx.scene.shape.StrokeLineCap
import javafx.scene.text.Font
import javafx.scene.text.FontWeight
import javafx.scene.text.Text
import javafx.scene.text.TextAlignment
import javafx.util.Duration
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Onboarding video overlay: countdown ring, play/pause button, skip/replay pills, 5-second jump
 * buttons and a separate "Get started" start layer, stacked over the video by [wrap].
 */
class FxVideoOverlay(private val labels: Labels, private val actions: Actions) {

    /**
     * Translucent black shared by the ring's backdrop disc and every circle button, so they all
     * match the pills' rgba(0,0,0,0.45) background.
     */
    private val fill = Color.rgb(0, 0, 0, 0.45)
    /**
     * With pick-on-bounds off, clicks on empty parts of this full-size layer fall through to the
     * layers beneath it, and only the buttons catch input.
     */
    val controls = StackPane().apply { isPickOnBounds = false; maxWidth = Double.MAX_VALUE; maxHeight = Double.MAX_VALUE }
    private val ring = Canvas(52.0, 52.0)
    /**
     * The holder is capped at the canvas size so StackPane alignment places a 52×52 box instead of
     * stretching it across the overlay.
     */
    private val ringHolder = StackPane(ring).apply { maxWidth = 52.0; maxHeight = 52.0 }
    private val pauseButton: StackPane
    private val pauseIcon = StackPane()
    /**
     * Skip and replay share one corner; update always shows exactly one of them, depending on
     * hasEnded.
     */
    private val skipPill = pill(labels.skip) { actions.skip() }
    private val replayPill = pill(labels.replay) { actions.replay() }
    private val back = circleButton(fiveText("-5")) { actions.jumpBack() }
    private val forward = circleButton(fiveText("5+")) { actions.jumpForward() }
    // Start screen: a separate layer stacked above the video, holding just the "Get started"
    // button centered near the bottom.
    private val startLayer = StackPane().apply { isPickOnBounds = false; maxWidth = Double.MAX_VALUE; maxHeight = Double.MAX_VALUE }
    private var startFade: FadeTransition? = null
    /**
     * Starts true to match the layer's initial full opacity, so a first update with true starts no
     * fade and only a change to false fades it out.
     */
    private var startShown = true
    private val continueButton: StackPane
    private var fade: FadeTransition? = null
    private var shown = true

    init {
        // The play/pause button's contents are swapped on every update through pauseIcon, so the
        // button itself is built once here.
        pauseButton = circleButton(pauseIcon) { actions.toggle() }
        continueButton = StackPane(Text(labels.getStarted).apply { fill = Color.WHITE; font = Font.font("System", FontWeight.BOLD, 17.0) }).apply {
            prefWidth = 360.0; prefHeight = 54.0; maxWidth = 360.0; maxHeight = 54.0
            style = "-fx-background-color: #4A7A74; -fx-background-radius: 14; -fx-cursor: hand;"
            setOnMouseClicked { actions.getStarted() }
        }

        // The pause button's left inset of 88 is the ring's 24 margin plus its 52 width plus a 12
        // gap, which keeps the two side by side.
        StackPane.setAlignment(ringHolder, Pos.TOP_LEFT); StackPane.setMargin(ringHolder, Insets(24.0, 0.0, 0.0, 24.0))
        StackPane.setAlignment(pauseButton, Pos.TOP_LEFT); StackPane.setMargin(pauseButton, Insets(24.0, 0.0, 0.0, 88.0))
        StackPane.setAlignment(skipPill, Pos.TOP_RIGHT); StackPane.setMargin(skipPill, Insets(24.0))
        StackPane.setAlignment(replayPill, Pos.TOP_RIGHT); StackPane.setMargin(replayPill, Insets(24.0))
        StackPane.setAlignment(back, Pos.CENTER_LEFT); StackPane.setMargin(back, Insets(0.0, 0.0, 0.0, 24.0))
        StackPane.setAlignment(forward, Pos.CENTER_RIGHT); StackPane.setMargin(forward, Insets(0.0, 24.0, 0.0, 0.0))
        // This bottom margin of 40 is only the starting value; placeStart replaces it once the
        // video and scene sizes are known.
        StackPane.setAlignment(continueButton, Pos.BOTTOM_CENTER); StackPane.setMargin(continueButton, Insets(0.0, 0.0, 40.0, 0.0))

        // Later children paint above earlier ones, but these positions don't overlap, apart from
        // skip and replay, which are never visible together.
        controls.children.addAll(ringHolder, pauseButton, skipPill, replayPill, back, forward)
        startLayer.children.add(continueButton)
    }

    /** Keeps the start button 40 above the bottom edge of the letterboxed picture. */
    private fun placeStart(player: MediaPlayer, scene: Scene) {
        val vw = player.media.width.toDouble(); val vh = player.media.height.toDouble()
        // Media width and height read as 0 until the metadata loads, so this returns early and the
        // size listeners in wrap call it again later.
        if (vw <= 0 || vh <= 0 || scene.width <= 0 || scene.height <= 0) return
        // Example: a 1920×1080 video in a 1000×800 scene gives a scale of min(0.521, 0.741) =
        // 0.521, an image height of 562.5 and a letterbox of 118.75, so the bottom margin becomes
        // 158.75.
        val scale = min(scene.width / vw, scene.height / vh)
        val imageH = vh * scale
        val letterboxBottom = ((scene.height - imageH) / 2).coerceAtLeast(0.0)
        StackPane.setMargin(continueButton, Insets(0.0, 0.0, letterboxBottom + 40.0, 0.0))
    }

    /** Refreshes the ring, the play/pause glyph and control visibility, and fades the controls and the start layer. */
    fun update(position: Double, duration: Double, isPlaying: Boolean, hasEnded: Boolean, visible: Boolean, startVisible: Boolean) {
        // Rounding up keeps the label from showing 0 while any time is left: a position of 12.3 of
        // 30 leaves 17.7, shown as 18. A zero or unknown duration shows 0 with an empty arc.
        val remaining = if (duration > 0) ceil(duration - position).toInt().coerceAtLeast(0) else 0
        drawRing(remaining, if (duration > 0) (position / duration).coerceIn(0.0, 1.0) else 0.0)
        pauseIcon.children.setAll(if (isPlaying) pauseGlyph() else playGlyph())
        // After the end, only the back button and the replay pill stay visible; the ring, pause,
        // skip and forward buttons are hidden.
        val playing = !hasEnded
        ringHolder.isVisible = playing; pauseButton.isVisible = playing; skipPill.isVisible = playing
        forward.isVisible = playing; back.isVisible = true; replayPill.isVisible = hasEnded
        // Both setters ignore repeated values, so calling update every tick starts a fade only
        // when visibility really changes.
        setShown(visible); setStartShown(startVisible)
    }

    private fun setStartShown(visible: Boolean) {
        if (visible == startShown) return
        startShown = visible
        // Stopping the running fade keeps two transitions from fighting; the new one has no start
        // value, so it continues from the current opacity.
        startFade?.stop()
        startFade = FadeTransition(Duration.millis(350.0), startLayer).apply { toValue = if (visible) 1.0 else 0.0; play() }
        // Input is switched right away rather than when the fade ends, so a fading-out layer can't
        // be clicked.
        startLayer.isMouseTransparent = !visible
    }

    private fun setShown(visible: Boolean) {
        if (visible == shown) return
        shown = visible
        fade?.stop()
        // A 350 ms fade toward the target opacity; since it runs from the current opacity,
        // reversing halfway takes the remaining distance over the full 350 ms.
        fade = FadeTransition(Duration.millis(350.0), controls).apply { toValue = if (visible) 1.0 else 0.0; play() }
        controls.isMouseTransparent = !visible  // not interactable while hidden
    }

    /** Root stacking a blurred cover backdrop, the contained video, [controls] and the start
     *  screen [startLayer]; mouse movement or presses on the scene reveal the controls. */
    fun wrap(player: MediaPlayer, scene: Scene): StackPane {
        val backdrop = coverView(player, scene).apply { effect = GaussianBlur(40.0); opacity = 0.75 }
        // Paint order runs from bottom to top: the blurred backdrop, the fitted video, the
        // controls, then the start layer, which gets clicks first where its button is.
        val root = StackPane(backdrop, containView(player, scene), controls, startLayer).apply {
            style = "-fx-background-color: black;"
        }
        // Clip to the root so the enlarged backdrop doesn't spill outside it.
        root.clip = Rectangle().also { it.widthProperty().bind(root.widthProperty()); it.heightProperty().bind(root.heightProperty()) }
        // These four listeners rerun placeStart whenever the scene or the video size changes,
        // which keeps the start button tied to the picture's bottom edge.
        scene.widthProperty().addListener(InvalidationListener { placeStart(player, scene) })
        scene.heightProperty().addListener(InvalidationListener { placeStart(player, scene) })
        player.media.widthProperty().addListener(InvalidationListener { placeStart(player, scene) })
        player.media.heightProperty().addListener(InvalidationListener { placeStart(player, scene) })
        placeStart(player, scene)
        // These set the scene's single moved and pressed handlers, replacing any that were there
        // before.
        scene.setOnMouseMoved { actions.reveal() }
        scene.setOnMousePressed { actions.reveal() }
        return root
    }

    // ── ring ──
    private fun drawRing(remaining: Int, fraction: Double) {
        // The canvas is cleared and fully repainted each call, so nothing from the previous frame
        // remains.
        val g = ring.graphicsContext2D; g.clearRect(0.0, 0.0, 52.0, 52.0)
        g.fill = fill; g.fillOval(0.0, 0.0, 52.0, 52.0)
        g.lineWidth = 4.0; g.lineCap = StrokeLineCap.ROUND
        g.stroke = Color.rgb(255, 255, 255, 0.25); g.strokeOval(6.0, 6.0, 40.0, 40.0)
        g.stroke = Color.WHITE
        // The arc starts at 90° (12 o'clock), and a negative extent sweeps clockwise: a fraction
        // of 0.41 sweeps 147.6°. The dim full circle drawn before it marks the track.
        g.strokeArc(6.0, 6.0, 40.0, 40.0, 90.0, -360.0 * fraction, ArcType.OPEN)
        g.fill = Color.WHITE; g.font = Font.font("System", FontWeight.BOLD, 14.0)
        g.textAlign = TextAlignment.CENTER; g.textBaseline = VPos.CENTER
        // Center alignment and a centered baseline at (26, 26) put the number in the middle of the
        // 52-pixel canvas.
        g.fillText(remaining.toString(), 26.0, 26.0)
    }

    // ── parts ──
    private fun circleButton(content: Node, onClick: () -> Unit) = StackPane(Circle(26.0, fill), content).apply {
        maxWidth = 52.0; maxHeight = 52.0; style = "-fx-cursor: hand;"
        setOnMouseClicked { onClick() }
    }
    private fun pill(label: String, onClick: () -> Unit) = StackPane(Text(label).apply { fill = Color.WHITE; font = Font.font("System", FontWeight.SEMI_BOLD, 16.0) }).apply {
        // Fixed 96×52 sizing with a radius of 26 (half the height) gives fully rounded ends.
        prefWidth = 96.0; prefHeight = 52.0; maxWidth = 96.0; maxHeight = 52.0
        style = "-fx-background-color: rgba(0,0,0,0.45); -fx-background-radius: 26; -fx-cursor: hand;"
        setOnMouseClicked { onClick() }
    }
    private fun pauseGlyph(): Node = HBox(6.0, Rectangle(5.0, 20.0, Color.WHITE), Rectangle(5.0, 20.0, Color.WHITE)).apply { alignment = Pos.CENTER; maxWidth = 16.0 }
    /**
     * A triangle 19 wide and 22 tall pointing right, nudged 2 pixels right inside its circle.
     */
    private fun playGlyph(): Node = Polygon(0.0, 0.0, 0.0, 22.0, 19.0, 11.0).apply { fill = Color.WHITE; translateX = 2.0 }
    private fun fiveText(label: String): Node = Text(label).apply { fill = Color.WHITE; font = Font.font("System", FontWeight.BOLD, 16.0) }

    data class Labels(val skip: String, val replay: String, val getStarted: String)
    /**
     * Callbacks the overlay runs on clicks and pointer activity; it changes no playback state
     * itself and waits for the next update call to reflect changes.
     */
    class Actions(
        val toggle: () -> Unit,
        val skip: () -> Unit,
        val replay: () -> Unit,
        val jumpBack: () -> Unit,
        val jumpForward: () -> Unit,
        val getStarted: () -> Unit,
        val reveal: () -> Unit,
    )

    companion object {
        /** A [MediaView] scaled to fit entirely inside the scene, keeping the video's aspect ratio. */
        fun containView(player: MediaPlayer, scene: Scene): MediaView {
            val v = MediaView(player).apply { isPreserveRatio = true }
            // Captured by the listeners below, so the view is resized whenever the scene or media
            // dimensions change; it is skipped while either is still 0.
            fun fit() {
                val vw = player.media.width.toDouble(); val vh = player.media.height.toDouble()
                if (vw <= 0 || vh <= 0 || scene.width <= 0 || scene.height <= 0) return
                // Taking the smaller ratio fits the whole picture inside the scene: 1920×1080 in
                // 1000×800 gives 1000×562.5, with bars above and below.
                val s = min(scene.width / vw, scene.height / vh)
                v.fitWidth = vw * s; v.fitHeight = vh * s
            }
            scene.widthProperty().addListener(InvalidationListener { fit() })
            scene.heightProperty().addListener(InvalidationListener { fit() })
            player.media.widthProperty().addListener(InvalidationListener { fit() })
            player.media.heightProperty().addListener(InvalidationListener { fit() })
            fit()
            return v
        }

        /** A [MediaView] scaled to cover the whole scene, keeping the video's aspect ratio. */
        fun coverView(player: MediaPlayer, scene: Scene): MediaView {
            val v = MediaView(player).apply { isPreserveRatio = true }
            fun fit() {
                val vw = player.media.width.toDouble(); val vh = player.media.height.toDouble()
                if (vw <= 0 || vh <= 0 || scene.width <= 0 || scene.height <= 0) return
                // Taking the larger ratio fills the scene and crops the overflow: 1920×1080 in
                // 1000×800 gives about 1422×800, and wrap's clip hides the excess width.
                val s = max(scene.width / vw, scene.height / vh)
                v.fitWidth = vw * s; v.fitHeight = vh * s
            }
            scene.widthProperty().addListener(InvalidationListener { fit() })
            scene.heightProperty().addListener(InvalidationListener { fit() })
            player.media.widthProperty().addListener(InvalidationListener { fit() })
            player.media.heightProperty().addListener(InvalidationListener { fit() })
            fit()
            return v
        }
    }
}
