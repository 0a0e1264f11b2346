/*
 * Draws a set of on-screen game controls with Compose and turns multi-finger touches into button
 * masks, press and release callbacks for one-shot controls, and an analog stick position. One
 * long-lived gesture coroutine keeps a ledger that maps each pointer to the control it first
 * landed on. On every pointer event it rebuilds the mask and stick value from the tracked pointers
 * and reports each one only when it differs from the last report. The stick position is also
 * written to remembered state that the Canvas reads, so the knob redraws as the finger moves. Each
 * item is painted by drawControl from its dp frame converted to px, and an invisible Box at the
 * same frame carries its test tag and accessibility label.
 */
package net.lanvovel.fruitbasket.play

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.changedToDown
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.dp
import kotlin.math.atan2
import kotlin.math.min
import kotlin.math.sqrt
import net.lanvovel.fruitbasket.core.InputMask
import net.lanvovel.fruitbasket.layout.Box as FrameBox
import net.lanvovel.fruitbasket.layout.Pt
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.TypeScale
import net.lanvovel.fruitbasket.theme.TypeScaleExtra
import net.lanvovel.fruitbasket.theme.cased
import net.lanvovel.fruitbasket.theme.style

/**
 * Draws the on-screen controls and turns touches into [onInput] masks, [onAction] presses and releases, and
 * [onStick] positions. Every control also gets an invisible sibling carrying its test tag and accessibility label.
 */
@Composable
fun TouchOverlay(
    layout: OverlayLayout,
    pressed: InputMask,
    turbo: InputMask,
    fastForward: Boolean,
    rewinding: Boolean,
    modifier: Modifier = Modifier,
    opacity: Float = 1f,
    haptics: Boolean = true,
    stylus: Stylus? = null,
    analogOn: Boolean = false,
    onStick: (Pt?) -> Unit = {},
    onInput: (InputMask) -> Unit,
    onAction: (OverlayControl, Boolean) -> Unit,
) {
    // The view is used only for haptic feedback; density converts pointer pixels to the dp units
    // the layout frames use.
    val view = LocalView.current
    val density = LocalDensity.current
    // Current values for the long-lived gesture coroutine.
    val layoutNow by rememberUpdatedState(layout)
    val onInputNow by rememberUpdatedState(onInput)
    val onActionNow by rememberUpdatedState(onAction)
    val onStickNow by rememberUpdatedState(onStick)
    // Shared between the gesture loop and the Canvas: the loop writes it and the draw lambda reads
    // it, so a change redraws the stick knob and its highlight.
    val stickPt = remember { mutableStateOf<Pt?>(null) }
    val hapticsNow by rememberUpdatedState(haptics)
    val stylusNow by rememberUpdatedState(stylus)
    // The text measurer and the label styles, created once, not per frame.
    val textMeasurer = rememberTextMeasurer()
    val nameM = TypeScale.nameM.style()
    val nameS = TypeScale.nameS.style()
    val buttonS = TypeScale.buttonS.style()
    val turboStyle = TypeScaleExtra.turbo.style()

    // Keyed on Unit, the gesture coroutine is never restarted when parameters change, which is why
    // it reads the rememberUpdatedState values instead of the parameters.
    Box(
        modifier = modifier
            .fillMaxSize()
            .semantics { contentDescription = "Touch controls" }
            .pointerInput(Unit) {
                // What a finger first landed on; it keeps driving that control until it lifts.
                class Tracked(
                    val startedOnDpad: Boolean,
                    val action: OverlayControl?,
                    val startedOnStick: Boolean = false,
                )

                // Reads hapticsNow at call time, so turning haptics off takes effect on the next
                // press without restarting the loop.
                fun buzz() {
                    if (hapticsNow) {
                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    }
                }

                // Ledger: which control each pointer owns.
                val ledger = HashMap<PointerId, Tracked>()
                // The last reported mask and stick, so onInput and onStick fire only when
                // something actually changes.
                var lastMask = InputMask.NONE
                var lastStick: Pt? = null

                awaitPointerEventScope {
                    // Inclusive on all four edges, so a point on a border shared by two frames
                    // hits both; the callers then take the later item in the list.
                    fun hits(frame: FrameBox, point: Pt): Boolean =
                        point.x >= frame.x && point.x <= frame.maxX && point.y >= frame.y && point.y <= frame.maxY

                    while (true) {
                        val event = awaitPointerEvent()
                        val items = layoutNow.items
                        // The mask and stick start empty on every event and are rebuilt from the
                        // changes it carries, so a lifted finger's bits drop out simply by no
                        // longer being added.
                        var mask = InputMask.NONE
                        var stick: Pt? = null
                        for (change in event.changes) {
                            var tracked = ledger[change.id]
                            // Only controls from the else branch below get an explicit release;
                            // D-pad, stick and button pointers just leave the ledger. Untracked
                            // releases stay unconsumed.
                            if (!change.pressed) {
                                if (tracked != null) {
                                    ledger.remove(change.id)
                                    tracked.action?.let { onActionNow(it, false) }
                                    change.consume()
                                }
                                continue
                            }
                            // Frames are in dp, pointer positions in px.
                            val point = with(density) {
                                Pt(change.position.x.toDp().value, change.position.y.toDp().value)
                            }
                            if (tracked == null) {
                                // A pointer is claimed only on its down event, so a finger that
                                // lands outside every control and then slides onto one never takes
                                // it.
                                if (!change.changedToDown()) continue
                                if (change.type == PointerType.Stylus && stylusNow != null) continue
                                // lastOrNull makes the later item win where frames overlap. A miss
                                // leaves the change unconsumed for whatever sits underneath.
                                val control = items.lastOrNull { hits(it.frame, point) }?.control ?: continue
                                // D-pad, stick and button pointers are re-evaluated on every event
                                // below. Every other control (Turbo, FastForward, Rewind, Pause)
                                // is pressed once here and released on lift.
                                tracked = when (control) {
                                    OverlayControl.Dpad -> Tracked(startedOnDpad = true, action = null)
                                    OverlayControl.Stick ->
                                        Tracked(startedOnDpad = false, action = null, startedOnStick = true)
                                    is OverlayControl.Button -> Tracked(startedOnDpad = false, action = null)
                                    else -> {
                                        onActionNow(control, true)
                                        buzz()
                                        Tracked(startedOnDpad = false, action = control)
                                    }
                                }
                                ledger[change.id] = tracked
                            }
                            change.consume()
                            // Branch order matters: a pointer that holds an action control has
                            // action set, so it matches none of these branches and adds nothing to
                            // the mask or stick.
                            when {
                                tracked.startedOnDpad -> {
                                    // The angle is taken against the current D-pad frame with no
                                    // hit test, so a finger that strays outside the cross keeps
                                    // steering. A touch exactly at the center gives atan2(0, 0) =
                                    // 0, which is RIGHT.
                                    val dpad = items.firstOrNull { it.control == OverlayControl.Dpad }
                                    if (dpad != null) {
                                        val frame = dpad.frame
                                        val degrees = Math.toDegrees(
                                            atan2(point.y - frame.midY, point.x - frame.midX).toDouble(),
                                        )
                                        // Eight 45° sectors, 0 pointing right and turning clockwise (y grows down).
                                        val sector = (((degrees + 360.0 + 22.5) % 360.0) / 45.0).toInt()
                                        val bits = when (sector) {
                                            0 -> InputMask.RIGHT.raw
                                            1 -> InputMask.RIGHT.raw or InputMask.DOWN.raw
                                            2 -> InputMask.DOWN.raw
                                            3 -> InputMask.DOWN.raw or InputMask.LEFT.raw
                                            4 -> InputMask.LEFT.raw
                                            5 -> InputMask.LEFT.raw or InputMask.UP.raw
                                            6 -> InputMask.UP.raw
                                            else -> InputMask.UP.raw or InputMask.RIGHT.raw
                                        }
                                        // OR-ing lets several fingers add their bits together, for
                                        // example the D-pad plus any held buttons.
                                        mask = InputMask(mask.raw or bits)
                                    }
                                }

                                tracked.startedOnStick -> {
                                    val pad = items.firstOrNull { it.control == OverlayControl.Stick }
                                    if (pad != null) {
                                        val frame = pad.frame
                                        // The smaller side sets the radius, so a non-square frame
                                        // still gives a circular range.
                                        val radius = min(frame.width, frame.height) / 2f
                                        // Offsets are divided by the radius, and anything past the
                                        // rim is scaled back onto the unit circle. With radius 60,
                                        // a finger 90 right of center gives dx 1.5, length 1.5,
                                        // then (1, 0); a finger 30 right and 40 down gives (0.5,
                                        // 0.67), with length 0.83 kept as is.
                                        var dx = (point.x - frame.midX) / radius
                                        var dy = (point.y - frame.midY) / radius
                                        val length = sqrt(dx * dx + dy * dy)
                                        if (length > 1f) {
                                            dx /= length
                                            dy /= length
                                        }
                                        // If two fingers both hold the stick, the one later in
                                        // event.changes overwrites the first.
                                        stick = Pt(dx, dy)
                                    }
                                }

                                // Only button pointers reach here. They are hit-tested again on
                                // every event, so a finger that slides off every button, or onto a
                                // non-button control, adds nothing until it is back on a button.
                                tracked.action == null -> {
                                    // Sliding onto another button presses that one instead.
                                    val button = items.lastOrNull { hits(it.frame, point) }?.control
                                        as? OverlayControl.Button
                                    if (button != null) {
                                        mask = InputMask(mask.raw or button.bit.raw)
                                    }
                                }
                            }
                        }
                        // The value is null whenever no finger holds the stick, which reports a
                        // release and draws the knob back at the center.
                        if (stick != lastStick) {
                            lastStick = stick
                            stickPt.value = stick
                            onStickNow(stick)
                        }
                        if (mask != lastMask) {
                            // Buzz only when a new bit comes on, not on release.
                            if ((mask.raw and lastMask.raw.inv()) != 0) {
                                buzz()
                            }
                            lastMask = mask
                            onInputNow(mask)
                        }
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Opacity fades the whole drawn layer but leaves the invisible semantic boxes below
        // untouched.
        Canvas(modifier = Modifier.fillMaxSize().alpha(opacity)) {
            layout.items.forEach { item ->
                val active = when (val control = item.control) {
                    // Any D-pad bit lights the cross, diagonals included.
                    OverlayControl.Dpad -> (pressed.raw and 0xF0) != 0
                    is OverlayControl.Button -> control.bit in pressed ||
                        (control.bit == InputMask.ANALOG && analogOn)
                    is OverlayControl.Turbo -> control.bit in turbo
                    OverlayControl.FastForward -> fastForward
                    OverlayControl.Rewind -> rewinding
                    OverlayControl.Pause -> false
                    // Lit while any finger holds the stick, read from the same state the gesture
                    // loop writes.
                    OverlayControl.Stick -> stickPt.value != null
                }
                // Each label draws at its own type token and style.
                val (token, labelStyle) = when (item.shape) {
                    OverlayShape.CIRCLE -> TypeScale.nameM to nameM
                    OverlayShape.SHOULDER_LEFT, OverlayShape.SHOULDER_RIGHT -> TypeScale.nameS to nameS
                    OverlayShape.RECT -> {
                        // The Turbo label rides its own token.
                        if (item.label == "Turbo") TypeScaleExtra.turbo to turboStyle else TypeScale.buttonS to buttonS
                    }
                    OverlayShape.CROSS, OverlayShape.STICK -> TypeScale.buttonS to buttonS
                }
                // Items paint in list order, so a later item draws over an earlier one, which
                // matches the later item winning hit tests.
                drawControl(item, active, stickPt.value)
                if (item.label.isNotEmpty()) {
                    // Labels are measured again on every draw pass, and each is cased for its own
                    // type token before measuring.
                    val textLayout = textMeasurer.measure(
                        token.cased(item.label),
                        style = labelStyle.copy(color = Ink.shelfInk),
                    )

                    // Centered in the frame.
                    val rect = item.frame.px(this)
                    val size = textLayout.size
                    // With a 100 px wide frame at x = 20 and text 40 px wide, the label starts at
                    // 20 + 30 = 50.
                    val xPixels = rect.x + (rect.width - size.width) / 2f
                    val yPixels = rect.y + (rect.height - size.height) / 2f
                    drawText(textLayout, topLeft = Offset(xPixels, yPixels))
                }
            }
        }

        // These boxes sit over the Canvas at the same dp frames, giving tests and accessibility
        // services one node per control without drawing anything.
        layout.items.forEach { item ->
            Box(
                modifier = Modifier
                    .placeAt(item.frame)
                    .testTag("overlay.${item.control.identifier}")
                    .semantics { contentDescription = item.control.accessibilityName },
            )
        }
    }
}

/**
 * The frame's dp values are applied as an offset from the top-left of the parent Box, followed by
 * a fixed size.
 */
private fun Modifier.placeAt(frame: FrameBox): Modifier =
    this.offset(frame.x.dp, frame.y.dp).size(frame.width.dp, frame.height.dp)

/**
 * Converts each of x, y, width and height from dp to px in the draw scope's density, keeping the
 * order in which the frame's fields are read.
 */
private fun FrameBox.px(scope: DrawScope): FrameBox = FrameBox(
    with(scope) { x.dp.toPx() },
    with(scope) { y.dp.toPx() },
    with(scope) { width.dp.toPx() },
    with(scope) { height.dp.toPx() },
)

/**
 * The fill is the ink color at 0.45 alpha when active and 0.10 otherwise, and outlines use the
 * full ink color. Shapes come from the item's shape, not its control, and every size is derived
 * from the frame in px.
 */
private fun DrawScope.drawControl(item: OverlayItem, active: Boolean, stickDisplacement: Pt?) {
    val r = item.frame.px(this)
    val fill = Ink.shelfInk.copy(alpha = if (active) 0.45f else 0.10f)
    val stroke = Ink.shelfInk
    val strokeWidth = 2.dp.toPx()
    when (item.shape) {
        OverlayShape.CIRCLE -> {
            val d = min(r.width, r.height)
            drawCircle(
                color = fill,
                radius = d / 2f,
                center = Offset(r.midX, r.midY),
            )
            // Shrinking the radius by half the stroke keeps the outline inside the filled disc
            // instead of spilling past the frame.
            drawCircle(
                color = stroke,
                radius = d / 2f - strokeWidth / 2f,
                center = Offset(r.midX, r.midY),
                style = Stroke(width = strokeWidth),
            )
        }

        OverlayShape.SHOULDER_LEFT, OverlayShape.SHOULDER_RIGHT -> {
            // The large corner sits on the outer top corner: top-left for the left shoulder and
            // top-right for the right one; all the other corners use the small radius.
            val left = item.shape == OverlayShape.SHOULDER_LEFT
            val big = CornerRadius(18.dp.toPx())
            val small = CornerRadius(4.dp.toPx())
            val path = Path().apply {
                addRoundRect(
                    RoundRect(
                        left = r.x,
                        top = r.y,
                        right = r.maxX,
                        bottom = r.maxY,
                        topLeftCornerRadius = if (left) big else small,
                        topRightCornerRadius = if (left) small else big,
                        bottomLeftCornerRadius = small,
                        bottomRightCornerRadius = small,
                    ),
                )
            }
            drawPath(path, color = fill)
            drawPath(path, color = stroke, style = Stroke(width = strokeWidth))
        }

        OverlayShape.RECT -> {
            drawRect(color = fill, topLeft = Offset(r.x, r.y), size = Size(r.width, r.height))
            // Inset by half the stroke width on each side, so the thinner outline lies fully
            // inside the frame.
            val insetStroke = 1.5.dp.toPx()
            drawRect(
                color = stroke,
                topLeft = Offset(r.x + insetStroke / 2f, r.y + insetStroke / 2f),
                size = Size(r.width - insetStroke, r.height - insetStroke),
                style = Stroke(insetStroke),
            )
        }

        OverlayShape.CROSS -> {
            // Arm thickness scales with the frame width: a 156 px frame gives 48 px arms, and a
            // 104 px frame gives 32 px.
            val thickness = r.width * 48f / 156f
            val midX = r.midX
            val armX = midX - thickness / 2f
            val armY = r.midY - thickness / 2f
            val vertical = Path().apply { addRect(Rect(armX, r.y, armX + thickness, r.maxY)) }
            val horizontal = Path().apply { addRect(Rect(r.x, armY, r.maxX, armY + thickness)) }
            // One outline around the union of both arms, so the inner edges are not stroked.
            val cross = Path().apply {
                op(vertical, horizontal, PathOperation.Union)
            }
            drawPath(cross, color = fill)
            drawPath(cross, color = stroke, style = Stroke(width = strokeWidth))
        }

        OverlayShape.STICK -> {
            val radius = min(r.width, r.height) / 2f
            val center = Offset(r.midX, r.midY)
            val frameStroke = 1.5.dp.toPx()
            // The base disc always uses a faint fixed alpha; only the knob uses the active fill,
            // so the knob alone brightens while the stick is held.
            drawCircle(
                color = Ink.shelfInk.copy(alpha = 0.06f),
                radius = radius,
                center = center,
            )
            drawCircle(
                color = stroke,
                radius = radius - frameStroke / 2f,
                center = center,
                style = Stroke(width = frameStroke),
            )

            val displacement = stickDisplacement ?: Pt(0f, 0f)
            // Travel is the radius minus the knob radius, so a unit displacement puts the knob's
            // edge on the rim. With radius 100, the knob is 42 and travel is 58, so displacement
            // (1, 0) places the knob center 58 to the right of the base center.
            val knobRadius = radius * 0.42f
            val travel = radius - knobRadius
            val knobCenter = Offset(
                center.x + (displacement.x * travel),
                center.y + (displacement.y * travel),
            )
            drawCircle(
                color = fill,
                radius = knobRadius,
                center = knobCenter,
            )
            drawCircle(
                color = stroke,
                radius = knobRadius - strokeWidth / 2f,
                center = knobCenter,
                style = Stroke(width = strokeWidth),
            )
        }
    }
}
