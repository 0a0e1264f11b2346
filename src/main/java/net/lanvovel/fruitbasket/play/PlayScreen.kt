package net.lanvovel.fruitbasket.play

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.emulation.PlaySession
import net.lanvovel.fruitbasket.launcher.slotTime
import net.lanvovel.fruitbasket.layout.Insets
import net.lanvovel.fruitbasket.layout.SymmetricInsets
import net.lanvovel.fruitbasket.render.GameGLView
import net.lanvovel.fruitbasket.render.ScaleMode
import net.lanvovel.fruitbasket.render.ScreenArrangement
import net.lanvovel.fruitbasket.storage.Prefs
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.Palette
import net.lanvovel.fruitbasket.theme.TypeScale
import net.lanvovel.fruitbasket.theme.TypeToken
import net.lanvovel.fruitbasket.theme.cased
import net.lanvovel.fruitbasket.theme.style
import net.lanvovel.fruitbasket.ui.FbSheet
import net.lanvovel.fruitbasket.ui.Toast
import net.lanvovel.fruitbasket.ui.getSlotAspect
import net.lanvovel.fruitbasket.ui.tag

private val ground = Palette.bg.night.color
private const val TOP_BAR_HEIGHT = 44f

/**
 * Play root: the [GameGLView], a top bar, the touch overlay, and the toast, pause
 * and error layers.
 */
@Composable
fun PlayScreen(session: PlaySession, quit: () -> Unit, prefs: Prefs? = null) {
    val pauseShown = session.pauseShown
    val hidden = session.controlsHidden
    @Suppress("UNUSED_EXPRESSION") prefs?.version   // observe prefs changes to recompose
    val opacity = prefs?.controlOpacity ?: 1f
    val haptics = prefs?.controlHaptics ?: true
    // Keyed on the menu, so the Controls sheet never outlives it however the menu closes.
    var controlsSheet by remember(pauseShown) { mutableStateOf(false) }
    // Back closes the Controls sheet before the activity's handler closes the menu.
    BackHandler(enabled = controlsSheet) { controlsSheet = false }
    // A stylus only when the emulated machine has a touch screen.
    val stylus = remember(session) {
        // The stylus is rebuilt only when the session changes, and is null for machines without a
        // touch screen.
        if (session.hasTouchScreen) Stylus(session.screenMap, session::setStylus) else null
    }

    // Release held input whenever the menu is up, and clear the stylus cursor.
    LaunchedEffect(pauseShown) {
        // Held input is released and the stylus lifted on pause, so nothing stays pressed when
        // play resumes.
        session.paused = pauseShown
        if (pauseShown) {
            session.releaseAll()
            stylus?.lift()
        }
    }
    // Toast dismissal timers.
    val saved = session.savedToast
    // The effect restarts whenever the toast id changes. Rechecking the id after the delay keeps
    // this timer from dismissing a different toast that replaced the first one in the meantime.
    LaunchedEffect(saved?.id) {
        val toast = session.savedToast ?: return@LaunchedEffect
        delay(4000); if (session.savedToast?.id == toast.id) session.dismissSavedToast()
    }
    val notice = session.notice
    // This is keyed on the notice value, so setting an equal notice again does not restart the 3 s
    // timer.
    LaunchedEffect(notice) {
        val shown = session.notice ?: return@LaunchedEffect
        delay(3000); if (session.notice == shown) session.notice = null
    }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(ground)
            .testTag("play.root"),
    ) {
        val density = LocalDensity.current
        val layoutDirection = LocalLayoutDirection.current
        val safeInsets = WindowInsets.safeDrawing
        // Safe-area insets in dp, leading/trailing by layout direction.
        val insets = with(density) {
            val left = safeInsets.getLeft(density, layoutDirection).toDp().value
            val right = safeInsets.getRight(density, layoutDirection).toDp().value
            Insets(
                top = safeInsets.getTop(density).toDp().value,
                leading = if (layoutDirection == LayoutDirection.Ltr) left else right,
                trailing = if (layoutDirection == LayoutDirection.Ltr) right else left,
                bottom = safeInsets.getBottom(density).toDp().value,
            )
        }
        val fullW = maxWidth.value
        val fullH = maxHeight.value
        val landscape = fullW > fullH
        // The overlay is rebuilt only when the fruit, size, insets or six-button setting change.
        val overlay = remember(session.fruit, fullW, fullH, insets, session.sixButton) {
            OverlayLayout.make(
                fruit = session.fruit,
                width = fullW, height = fullH, safe = insets,
                sixButton = session.sixButton,
                gameGear = session.isGameGear,
                aes = session.durianMachine.aes,
            )
        }
        val frame = gameRegion(fullW, fullH, insets, landscape, overlay, session.mode, hidden)
        // The frame is recomputed on every composition. It is pushed to the stylus each time so
        // touch mapping follows the current game region.
        stylus?.region = frame

        // The game surface, sized to the game region.
        AndroidView(
            factory = { ctx ->
                GameGLView(ctx, session.loop.frames).apply {
                    // The factory runs only when the view is created, so display, screens, screen
                    // map and scale callback are bound once. Mode, par and arrangement are pushed
                    // again on every update.
                    display = session.display
                    screens = session.screens
                    screenMap = session.screenMap
                    onScale = session::onScale
                }
            },
            modifier = Modifier
                .offset(frame.x.dp, frame.y.dp)
                .size(frame.width.dp, frame.height.dp)
                .testTag("play.screen"),
            update = { v ->
                v.mode = session.mode
                v.par = session.par
                v.arrangement =
                    if (landscape) session.landscapeScreens else ScreenArrangement.STACKED
            },
        )

        // The tap target covers only the game frame, so touches outside it do not bring the
        // controls back. Without a touch screen, any click on the frame shows them.
        if (hidden) {
            // Controls hidden: touches on the screen drive the stylus, and a plain
            // tap shows the controls again.
            Box(
                Modifier
                    .offset(frame.x.dp, frame.y.dp)
                    .size(frame.width.dp, frame.height.dp)
                    .then(
                        // Keyed on the frame too, so a turn or resize maps touches onto the new one.
                        if (stylus != null) Modifier.pointerInput(stylus, frame) {
                            stylusOrShowControls(stylus, frame) {
                                session.controlsHidden = false
                            }
                        } else Modifier.clickable { session.controlsHidden = false },
                    ),
            )
        }
        // Touch controls while shown; otherwise a footer hint.
        if (!hidden) {
            TouchOverlay(
                layout = overlay,
                // Touches the controls leave go to the stylus, over the whole screen.
                modifier = if (stylus != null) {
                    Modifier.pointerInput(stylus, StylusTapHandler(stylus, net.lanvovel.fruitbasket.layout.Box(0f, 0f, fullW, fullH), session))
                } else Modifier,
                pressed = session.touchMask,
                turbo = session.turbo,
                fastForward = session.fastForward,
                rewinding = session.rewinding,
                opacity = if (landscape && session.mode == ScaleMode.FILL) opacity * 0.75f else opacity,
                haptics = haptics,
                stylus = stylus,
                analogOn = session.padAnalog,
                onStick = session::setStick,
                onInput = session::setTouchMask,
                onAction = OverlayHandler(session),
            )
        } else {
            Text(
                "☰ Pause · tap the screen to show touch controls",
                style = TypeScale.dataS.style(),
                color = Ink.shelfMuted,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = (insets.bottom.coerceAtLeast(8f) + 6f).dp)
                    .testTag("play.controllerFooter"),
            )
        }

        // Top bar (portrait only): Pause · title · fps · FF (Rewind on the Crabapple).
        if (!landscape) {
            TopBar(
                session = session,
                rewinding = session.rewinding,
                onPause = { session.pauseShown = true },
                onRewind = session::holdRewind,
                modifier = Modifier
                    .offset((insets.leading + 16f).dp, insets.top.dp)
                    .size((fullW - insets.leading - insets.trailing - 32f).dp, TOP_BAR_HEIGHT.dp),
            )
        }

        // Toasts.
        Toasts(session, frame)

        // The pause/menu layer.
        if (pauseShown) {
            // Sheets sit above the system bottom inset.
            val dismissPause = { session.pauseShown = false }
            if (landscape) {
                // The scrim is composed before the panel, so the panel draws above it and keeps
                // its own clicks. Any tap outside the panel resumes play.
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(ground.copy(alpha = 0.5f))
                        .clickable { dismissPause() },
                )
                PauseView(
                    session = session,
                    landscape = true,
                    resume = dismissPause,
                    quit = quit,
                    showControls = { controlsSheet = true },
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .landscapePausePanel(insets.trailing)
                        .tag("pause.panel"),
                )
            } else {
                FbSheet(
                    onDismiss = dismissPause,
                    desiredHeight = pauseSheetHeight(session).dp,
                    navBarBottom = insets.bottom.dp,
                    modifier = Modifier.tag("pause.sheet"),
                ) {
                    PauseView(
                        session = session,
                        landscape = false,
                        resume = dismissPause,
                        quit = quit,
                        showControls = { controlsSheet = true },
                    )
                }
            }
            // Controls-settings sheet.
            if (controlsSheet) {
                // Composed after the pause layer, this sheet sits on top of it, on the shelf's
                // ground its content is drawn for.
                FbSheet(
                    onDismiss = { controlsSheet = false },
                    desiredHeight = 360.dp,
                    navBarBottom = insets.bottom.dp,
                    modifier = Modifier.tag("controls.sheet"),
                    ground = Ink.shelf,
                ) {
                    ControlsSettings(session, prefs)
                }
            }
        }

        // Fatal error layer.
        session.error?.let { err ->
            Box(Modifier.fillMaxSize().background(Palette.scrim.night.color), Alignment.Center) {
                Column(
                    Modifier
                        .background(Ink.shelf)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    ShelfText("The core stopped", TypeScale.titleM)
                    ShelfText(err.name.lowercase(), TypeScale.dataS, Ink.shelfMuted)
                    ShelfButton("Quit", quit)
                }
            }
        }
    }
}

/**
 * What a touch control does to the session. Pause, fast-forward and turbo act only on the press.
 * Rewind gets both edges so it lasts exactly as long as the hold. Buttons, the d-pad and the stick
 * reach the session through the overlay's mask and stick callbacks instead.
 */
internal fun handle(session: PlaySession, control: OverlayControl, down: Boolean) {
    when (control) {
        is OverlayControl.Button -> {}
        is OverlayControl.Stick -> {}
        is OverlayControl.Turbo -> if (down) session.toggleTurbo(control.bit)
        OverlayControl.Pause -> if (down) session.pauseShown = true
        OverlayControl.FastForward -> if (down) session.toggleFastForward()
        OverlayControl.Rewind -> session.holdRewind(down)
        OverlayControl.Dpad -> {}
    }
}

/** Drives the stylus while a finger owns it; a tap the stylus doesn't take shows the controls. */
internal suspend fun PointerInputScope.stylusOrShowControls(
    stylus: Stylus,
    frame: net.lanvovel.fruitbasket.layout.Box,
    showControls: () -> Unit,
) {
    awaitPointerEventScope {
        while (true) {
            val e = awaitPointerEvent()
            for (c in e.changes) {
                // A touch a control above took (the overlay consumes those) is not the stylus's.
                if (c.isConsumed) continue
                // Pointer positions arrive in pixels relative to this box, which sits at the
                // frame's origin. Dividing by density and adding the frame origin gives root-level
                // dp, the same space as Stylus.region. For example, 275 px at density 2.75 with
                // frame.x 16 gives x 116.
                val x = frame.x + c.position.x / density
                val y = frame.y + c.position.y / density
                if (stylus.owns(c.id)) {
                    if (c.pressed) stylus.move(c.id, x, y) else stylus.up(c.id)
                } else if (c.pressed && !c.previousPressed && !stylus.down(c.id, x, y)) {
                    showControls()
                }
                // Every change is consumed, including refused ones, so nothing beneath this box
                // also reacts to the touch.
                c.consume()
            }
        }
    }
}

/**
 * Portrait: everything between the top bar and the reserved bottom is the game's.
 * Landscape: the full safe width; with Integer scaling and the controls shown, the
 * region is carved clear of the controls.
 */
fun gameRegion(
    fullW: Float, fullH: Float, safe: Insets, landscape: Boolean,
    layout: OverlayLayout, mode: ScaleMode, controlsHidden: Boolean = false,
): net.lanvovel.fruitbasket.layout.Box {
    if (landscape) {
        // Symmetric horizontal insets, so the centered render sits evenly between
        // the edges.
        val m = SymmetricInsets.horizontal(safe.leading, safe.trailing, 0f)
        // For example, fullW 800 and m 24 give x 24 and width 752. The vertical span is whatever
        // the safe top and bottom insets leave.
        val base = net.lanvovel.fruitbasket.layout.Box(
            m, safe.top, fullW - 2f * m, fullH - safe.top - safe.bottom,
        )
        // Carve around the controls only while they're shown.
        return if (controlsHidden || mode != ScaleMode.INTEGER) base
        else layout.clearRegion(base, fullW)
    }
    // Portrait region example: fullH 800, safe top 24, safe bottom 16, reservedBottom 300 gives
    // top 68, bottom 484 and height 416. maxOf keeps the height at zero instead of negative when
    // the bar and reserve together exceed the screen.
    val top = safe.top + TOP_BAR_HEIGHT
    val bottom = fullH - safe.bottom - (if (controlsHidden) 0f else layout.reservedBottom)
    return net.lanvovel.fruitbasket.layout.Box(
        safe.leading, top, fullW - safe.leading - safe.trailing, maxOf(0f, bottom - top),
    )
}

// ----- top bar -------------------------------------------------------------------

@Composable
private fun TopBar(
    session: PlaySession,
    rewinding: Boolean,
    onPause: () -> Unit,
    onRewind: (Boolean) -> Unit,
    modifier: Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ShelfButton("Pause", onPause, Modifier.testTag("play.pause"))
        Text(
            "${session.title} · ${"%.1f".format(session.info.fps)} fps",
            style = TypeScale.dataS.style(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = Ink.shelfMuted,
            modifier = Modifier.weight(1f),
        )
        when (session.fruit) {
            // Press-and-hold: needs raw down/up, so swap the click for a gesture.
            Fruit.CRABAPPLE -> ShelfButton(
                "Rewind", null, active = rewinding,
                modifier = Modifier.testTag("play.rewind").pointerInput(Unit) {
                    // Rewind is switched off on release, on a cancelled gesture, and when the
                    // button leaves the screen (turned to landscape) while held.
                    detectTapGestures(onPress = { rewindOnPress(onRewind) })
                },
            )
            // The spacer is the same 40 dp height as a ShelfButton, so the title keeps a similar
            // width when there is no right-hand button.
            Fruit.PEAR -> Spacer(Modifier.size(44.dp, 40.dp))
            else -> ShelfButton("FF", session::toggleFastForward, active = session.fastForward,
                modifier = Modifier.testTag("play.fastForward"))
        }
    }
}

// ----- toasts --------------------------------------------------------------------

@Composable
private fun Toasts(session: PlaySession, frame: net.lanvovel.fruitbasket.layout.Box) {
    // With nothing to show, no box is laid over the game.
    if (session.savedToast == null && session.notice == null) return
    Box(
        Modifier
            .offset(frame.x.dp, frame.y.dp)
            .size(frame.width.dp, frame.height.dp)
            .padding(horizontal = 16.dp, vertical = 20.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        session.savedToast?.let { toast ->
            val detail = toast.replacedAt?.let { "${slotTime(toast.savedAt)} · replaced ${slotTime(it)}" }
                ?: "${slotTime(toast.savedAt)} · new"
            Toast(
                title = "State ${toast.slot} saved",
                modifier = Modifier.tag("toast.saved"),
                detail = detail,
                thumbnail = toast.thumbnail,
                slotAspect = getSlotAspect(session.game),
                actionLabel = "Undo",
                onAction = session::undoLastSave,
            )
        }
        // A notice is not drawn while a saved toast is up, but its own timer still runs. It can
        // expire before it is ever seen.
        if (session.savedToast == null) session.notice?.let { msg ->
            Toast(title = msg, modifier = Modifier.tag("toast.notice"))
        }
    }
}

// ----- shelf widgets (drawn over the game, always on the pause palette) ----------

@Composable
private fun ShelfText(text: String, token: TypeToken, color: Color = Ink.shelfInk) {
    Text(token.cased(text), style = token.style(), color = color)
}

@Composable
private fun ShelfButton(label: String, onClick: (() -> Unit)?, modifier: Modifier = Modifier, active: Boolean = false) {
    // With a null onClick no clickable is attached, which leaves raw pointer events to a
    // pointerInput passed in through the modifier. When active, the fill and text colors swap.
    Box(
        modifier = modifier
            .height(40.dp)
            .background(if (active) Ink.shelfInk else Color.Transparent)
            .border(1.5.dp, Ink.shelfInk)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            TypeScale.buttonS.cased(label),
            style = TypeScale.buttonS.style(),
            color = if (active) ground else Ink.shelfInk,
        )
    }
}
