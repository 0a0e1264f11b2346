/*
 * Computes where touch controls sit for each console kind and turns touches on them into input.
 * make() picks one private builder per Fruit value and orientation. Each builder derives anchors
 * from the screen size and safe insets and lists OverlayItems, using diamond, cButtons,
 * rowsOfThree and sixButtonRows for grouped face buttons. The returned OverlayLayout keeps no
 * other state: mask, control and stickPosition scan its items on every call, so item order decides
 * which d-pad or stick is used and which control wins an exact tie. The companion's stickOffset,
 * axisValue and directions are stateless math that work on any frame passed in.
 */
package net.lanvovel.fruitbasket.play

import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.core.InputMask
import net.lanvovel.fruitbasket.layout.Box
import net.lanvovel.fruitbasket.layout.Insets
import net.lanvovel.fruitbasket.layout.Pt
import net.lanvovel.fruitbasket.layout.SymmetricInsets
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * The touch-overlay layout: pure, per-console geometry (one factory per fruit, a portrait and a
 * landscape form each) plus the coordinate helpers shared by the renderer and hit-tester. Every
 * frame is in logical points.
 */
data class OverlayLayout(
    val items: List<OverlayItem>,
    /** Bottom band the overlay occupies in portrait (0 in landscape). */
    val reservedBottom: Float,
) {
    /** The d-pad item, when this layout has one. */
    val dpad: OverlayItem? get() = items.firstOrNull { it.control == OverlayControl.Dpad }

    /** The analog stick item, when this layout has one. */
    val stick: OverlayItem? get() = items.firstOrNull { it.control == OverlayControl.Stick }

    /** The stick's unit-bounded knob offset for the first touch that started on the stick, or null
     *  when the layout has no stick or nothing is grabbing it. */
    fun stickPosition(touches: List<OverlayTouch>): Pt? {
        // Without a stick item there is nothing to report, even when a touch is flagged
        // startedOnStick.
        val st = stick ?: return null
        // Only the first stick-started touch counts, and later ones are ignored. Its point need
        // not lie inside the stick frame, since stickOffset clamps a drag beyond the rim to unit
        // length.
        return touches.firstOrNull { it.startedOnStick }?.let { stickOffset(st.frame, it.point) }
    }

    /**
     * The band centred on the screen's middle that no overlay control covers: it reaches from the
     * centre to the nearer of the left-hand controls' right edge and the right-hand controls' left
     * edge, limited to [safeRect].
     */
    fun clearRegion(safeRect: Box, screenWidth: Float): Box {
        // Items are split into left and right groups by comparing their centre with this midpoint.
        // An item centred exactly on it joins the right group.
        val midX = screenWidth / 2f
        // With no left-hand items the reach falls back to the safe rect's left edge, so the band
        // can extend that far.
        val leftReach = items.filter { it.frame.midX < midX }.maxOfOrNull { it.frame.maxX } ?: safeRect.minX
        // With no right-hand items the reach falls back to the safe rect's right edge.
        val rightReach = items.filter { it.frame.midX >= midX }.minOfOrNull { it.frame.minX } ?: safeRect.maxX
        // Half-width of the band: the smaller distance from the middle to either side's reach,
        // each reach first clipped to the safe rect. It is floored at zero, so controls that cross
        // the middle give an empty band. Example: screenWidth 800, left controls ending at 250,
        // right ones starting at 600 and a safe rect spanning 0..800 give min(150, 200) = 150.
        val reserve = max(
            0f,
            min(midX - max(leftReach, safeRect.minX), min(rightReach, safeRect.maxX) - midX),
        )
        // In the example the result spans x 250 to 550 and takes the safe rect's full vertical
        // extent. The band is always symmetric about the screen middle, not about the safe rect's
        // middle.
        return Box(midX - reserve, safeRect.minY, 2f * reserve, safeRect.height)
    }

    /**
     * The buttons for a set of active touches (in the layout's logical coords); a touch that started
     * on the d-pad keeps steering it wherever it moves.
     */
    fun mask(touches: List<OverlayTouch>): InputMask {
        // Bits from all touches are combined with +=, so two fingers on different buttons, or a
        // d-pad diagonal plus a face button, press together.
        var m = InputMask.NONE
        // Read once before the loop because the getter scans items on every access.
        val d = dpad
        for (t in touches) {
            // Stick touches are read through stickPosition, not as buttons.
            if (t.startedOnStick) continue
            // A d-pad-started touch is resolved by its angle from the d-pad centre, even after it
            // slides off the frame. If the layout has no d-pad, it falls back to an ordinary
            // hit-test.
            if (t.startedOnDpad && d != null) {
                m += directions(d.frame, t.point)
            } else {
                // A touch that only slides onto the d-pad lands here. It presses no direction,
                // because only OverlayControl.Button values add bits; any other control kind under
                // the point contributes nothing to the mask.
                val control = control(t.point)
                if (control is OverlayControl.Button) m += control.bit
            }
        }
        return m
    }

    /**
     * The control under `point` (logical coords), or null. Buttons are hit with [BUTTON_SLOP] of
     * padding, the d-pad and stick with less; when several padded frames overlap, the nearest centre
     * wins.
     */
    fun control(point: Pt): OverlayControl? {
        // Every item whose padded frame contains the point is a candidate, so neighbouring buttons
        // with overlapping padded frames can both match.
        val hit = items.filter { item ->
            val pad = if (item.control != OverlayControl.Dpad && item.control != OverlayControl.Stick) BUTTON_SLOP else 4f
            item.frame.inset(-pad, -pad).contains(point)
        }
        // A tie in centre distance goes to the earlier item in the list, because minByOrNull keeps
        // the first minimum. An empty candidate list yields null.
        return hit.minByOrNull { it.frame.center.distanceTo(point) }?.control
    }

    /**
     * Shared constants, input math and the per-fruit layout builders; nothing here keeps state
     * between calls.
     */
    companion object {
        /**
         * Padding in points added on each side of a non-d-pad, non-stick frame when control()
         * hit-tests.
         */
        const val BUTTON_SLOP = 8f

        /** Fraction of the half-width treated as the dead-zone. */
        const val DPAD_DEAD_ZONE = 0.18f
        /**
         * Fraction of the stick's radius inside which stickOffset reports no deflection. With a
         * 104pt stick, drags within 5.2pt of the centre read as zero.
         */
        const val STICK_DEAD_ZONE = 0.1f

        /**
         * Labels in diamond order (top, right, bottom, left), used by both durian layouts.
         */
        private val NEO_LABELS = listOf("D", "B", "A", "C")

        // 6-button pads: XYZ over ABC.
        private val GENESIS_BOTTOM = listOf(InputMask.Y to "A", InputMask.B to "B", InputMask.A to "C")
        /**
         * Upper row, used only when the plum layouts are built with sixButton. Each pair is a bit
         * and its label, placed left to right by rowsOfThree.
         */
        private val GENESIS_TOP = listOf(InputMask.L to "X", InputMask.X to "Y", InputMask.R to "Z")
        /**
         * Diamond labels for the fig and kumquat layouts, in the top, right, bottom, left order
         * that diamond reads.
         */
        private val PS_LABELS = listOf("△", "○", "✕", "□")

        /** The stick's unit-bounded knob offset for a drag at `point`: normalized to the stick's radius,
         *  zeroed inside the dead-zone, clamped to the rim. */
        fun stickOffset(stick: Box, point: Pt): Pt {
            // The stick is normalized by its half-width only, so a square frame is assumed; height
            // is never consulted.
            val radius = stick.width / 2f
            var dx = (point.x - stick.midX) / radius
            var dy = (point.y - stick.midY) / radius
            // Example: a 104pt stick has radius 52, so a drag 26pt right of centre gives (0.5, 0),
            // and a drag 104pt right gives dx 2 before clamping.
            val distance = sqrt(dx * dx + dy * dy)
            // The dead-zone test uses radial distance, so the zone is circular rather than
            // per-axis. Because values just outside it are not rescaled, the output jumps from
            // zero to about 0.1 at its edge.
            if (distance <= STICK_DEAD_ZONE) return Pt(0f, 0f)
            // Only drags past the rim are rescaled, and their direction is preserved: the 104pt
            // example becomes (1, 0). Inside the rim the offset is returned unchanged.
            if (distance > 1f) {
                dx /= distance
                dy /= distance
            }
            return Pt(dx, dy)
        }

        /** A normalized deflection as a signed 16-bit axis value: clamped, scaled by 32767 (32768 below
         *  zero) and truncated. */
        fun axisValue(v: Float): Short {
            // Clamping first keeps the product within the Short range before toInt and toShort, so
            // no wrap-around occurs.
            val clamped = v.coerceIn(-1f, 1f)
            // The scale is picked from the unclamped sign, which always matches the clamped one.
            // Examples: 1 gives 32767, -1 gives -32768, 0.5 gives 16383 after truncating 16383.5,
            // and -0.5 gives -16384.
            return (clamped * (if (v < 0f) 32768f else 32767f)).toInt().toShort()
        }

        /** A d-pad touch in logical coords → the direction buttons it presses; diagonals press two. */
        fun directions(dpad: Box, point: Pt): InputMask {
            val dx = point.x - dpad.midX
            val dy = dpad.midY - point.y // flip so up is positive
            val dist = sqrt(dx * dx + dy * dy)
            // The dead-zone radius is DPAD_DEAD_ZONE times half the width. For a 156pt d-pad, a
            // touch within 0.18 × 78 = 14.04pt of the centre presses nothing.
            if (dist <= (dpad.width / 2f) * DPAD_DEAD_ZONE) return InputMask.NONE // dead-zone at centre

            // With dy flipped, atan2 yields degrees in -180..180 measured counter-clockwise, with
            // 0 pointing right and 90 pointing up.
            val angle = Math.toDegrees(atan2(dy, dx).toDouble())
            var m = InputMask.NONE
            // Each direction covers a 135-degree arc, so neighbouring arcs overlap by 45 degrees
            // and a touch in an overlap presses both. Example: 45 degrees passes the RIGHT test
            // (45 < 67.5) and the UP test, giving a diagonal. 90 gives UP alone, and 170 gives
            // LEFT alone.
            if (abs(angle) < 67.5) m += InputMask.RIGHT
            if (abs(angle) > 112.5) m += InputMask.LEFT
            if (angle > 22.5 && angle < 157.5) m += InputMask.UP
            // DOWN mirrors UP below the horizontal. An angle of exactly 180 or -180 fails both
            // vertical tests and presses LEFT only.
            if (angle < -22.5 && angle > -157.5) m += InputMask.DOWN
            return m
        }

        /**
         * Entry point for layouts. width and height are the logical screen size and safe is the
         * inset area. The boolean options are read only by the fruits that take them: sixButton by
         * KIWI and PLUM, gameGear by CHERRY and aes by DURIAN; every other fruit ignores them.
         */
        fun make(
            fruit: Fruit,
            width: Float,
            height: Float,
            safe: Insets,
            sixButton: Boolean = false,
            gameGear: Boolean = false,
            aes: Boolean = false,
        ): OverlayLayout {
            // Only a screen strictly wider than tall counts as landscape, so a square screen gets
            // the portrait form.
            val landscape = width > height
            // The when is an expression over the Fruit enum with no else branch. A new Fruit value
            // therefore fails to compile until it is given a mapping here.
            return when (fruit) {
                Fruit.STRAWBERRY -> if (landscape) gbaLandscape(width, height, safe) else gbaPortrait(width, height, safe)
                Fruit.OLIVE -> if (landscape) gbLandscape(width, height, safe) else gbPortrait(width, height, safe)
                Fruit.CRABAPPLE -> if (landscape) nesLandscape(width, height, safe) else nesPortrait(width, height, safe)
                Fruit.MULBERRY -> if (landscape) snesLandscape(width, height, safe) else snesPortrait(width, height, safe)
                Fruit.PEAR -> if (landscape) pearLandscape(width, height, safe) else pearPortrait(width, height, safe)
                Fruit.FIG -> if (landscape) figLandscape(width, height, safe) else figPortrait(width, height, safe)
                Fruit.COCONUT -> if (landscape) coconutLandscape(width, height, safe) else coconutPortrait(width, height, safe)
                Fruit.KIWI -> if (landscape) {
                    kiwiLandscape(width, height, safe, sixButton)
                } else {
                    kiwiPortrait(width, height, safe, sixButton)
                }
                Fruit.CHERRY -> if (landscape) {
                    cherryLandscape(width, height, safe, gameGear)
                } else {
                    cherryPortrait(width, height, safe, gameGear)
                }
                Fruit.DURIAN -> if (landscape) {
                    durianLandscape(width, height, safe, aes)
                } else {
                    durianPortrait(width, height, safe, aes)
                }
                Fruit.PLUM -> if (landscape) {
                    plumLandscape(width, height, safe, sixButton)
                } else {
                    plumPortrait(width, height, safe, sixButton)
                }
                Fruit.KUMQUAT -> if (landscape) kumquatLandscape(width, height, safe) else kumquatPortrait(width, height, safe)
                Fruit.STARFRUIT -> if (landscape) {
                    starfruitLandscape(width, height, safe)
                } else {
                    starfruitPortrait(width, height, safe)
                }
            }
        }

        /**
         * Builds an item from a raw x, y, width and height, which the builders below compute from
         * screen edges.
         */
        private fun item(
            control: OverlayControl,
            x: Float,
            y: Float,
            w: Float,
            h: Float,
            shape: OverlayShape,
            label: String,
        ) = OverlayItem(control, Box(x, y, w, h), shape, label)

        /**
         * Shorthand for an item whose control is an OverlayControl.Button carrying bit; only such
         * items feed bits into mask().
         */
        private fun button(
            bit: InputMask,
            x: Float,
            y: Float,
            w: Float,
            h: Float,
            shape: OverlayShape,
            label: String,
        ) = item(OverlayControl.Button(bit), x, y, w, h, shape, label)

        private fun gbaPortrait(w: Float, h: Float, safe: Insets): OverlayLayout {
            // Portrait builders stack every control upward from b, so a larger safe bottom inset
            // moves the whole overlay up.
            val b = h - safe.bottom // bottom of the host
            val lx = safe.leading + 20f
            // rx is a right edge, not a left one, so controls anchored to it subtract their own
            // width.
            val rx = w - safe.trailing - 20f
            // A 170pt square whose right edge is rx and whose bottom sits 170pt above b. A goes in
            // its top-right corner and B in its bottom-left, giving a diagonal pair.
            val cluster = Box(rx - 170f, b - 170f - 170f, 170f, 170f)
            // modY puts the tops of the 36pt Select and Start keys 132pt above b.
            val modY = b - 114f - 18f
            // Shoulder tops sit 424pt above b, the highest point of this layout.
            val shoulderY = b - 380f - 44f
            // Select and Start sit 12pt either side of the screen's horizontal middle, a pattern
            // shared by most portrait builders.
            val cx = w / 2f
            return OverlayLayout(
                listOf(
                    button(InputMask.L, lx, shoulderY, 112f, 44f, OverlayShape.SHOULDER_LEFT, "L"),
                    button(InputMask.R, rx - 112f, shoulderY, 112f, 44f, OverlayShape.SHOULDER_RIGHT, "R"),
                    item(OverlayControl.Dpad, lx, b - 178f - 156f, 156f, 156f, OverlayShape.CROSS, ""),
                    button(InputMask.A, cluster.maxX - 76f, cluster.minY, 76f, 76f, OverlayShape.CIRCLE, "A"),
                    button(InputMask.B, cluster.minX, cluster.maxY - 76f, 76f, 76f, OverlayShape.CIRCLE, "B"),
                    button(InputMask.SELECT, cx - 12f - 72f, modY, 72f, 36f, OverlayShape.RECT, "Select"),
                    button(InputMask.START, cx + 12f, modY, 72f, 36f, OverlayShape.RECT, "Start"),
                ),
                reservedBottom = 432f,
            )
        }

        private fun gbPortrait(w: Float, h: Float, safe: Insets): OverlayLayout {
            val b = h - safe.bottom
            val lx = safe.leading + 20f
            // rightX already has the 170pt cluster width subtracted, so it is the cluster's left
            // edge, not its right.
            val rightX = w - safe.trailing - 20f - 170f
            // The cluster's bottom sits 146pt above b; A and B again take the top-right and
            // bottom-left corners.
            val cluster = Box(rightX, b - 146f - 170f, 170f, 170f)
            val cx = w / 2f
            val modY = b - 114f - 18f
            // With no shoulder row, reservedBottom is 324 rather than the 432 used by gbaPortrait.
            return OverlayLayout(
                listOf(
                    item(OverlayControl.Dpad, lx, b - 154f - 156f, 156f, 156f, OverlayShape.CROSS, ""),
                    button(InputMask.A, cluster.maxX - 76f, cluster.minY, 76f, 76f, OverlayShape.CIRCLE, "A"),
                    button(InputMask.B, cluster.minX, cluster.maxY - 76f, 76f, 76f, OverlayShape.CIRCLE, "B"),
                    button(InputMask.SELECT, cx - 12f - 72f, modY, 72f, 36f, OverlayShape.RECT, "Select"),
                    button(InputMask.START, cx + 12f, modY, 72f, 36f, OverlayShape.RECT, "Start"),
                ),
                reservedBottom = 324f,
            )
        }

        private fun gbLandscape(w: Float, h: Float, safe: Insets): OverlayLayout {
            // The left margin comes from SymmetricInsets.horizontal with 12 as its third argument;
            // rx = w - lx then gives the right edge the same margin.
            val lx = SymmetricInsets.horizontal(safe.leading, safe.trailing, 12f)
            val rx = w - lx
            // barY places a 36pt bar 6pt above the larger of the safe bottom and 8pt. Example: h
            // 400 with no bottom inset gives 400 - 8 - 36 - 6 = 350.
            val barY = h - maxOf(safe.bottom, 8f) - 36f - 6f
            // Landscape groups use fixed y values measured from the top rather than from the
            // bottom edge.
            val cluster = Box(rx - 168f, 112f, 168f, 160f)
            // FF sits flush with the right edge and Start 8pt to its left, mirroring Pause and
            // then Select on the left.
            val ffX = rx - 44f
            return OverlayLayout(
                listOf(
                    item(OverlayControl.Dpad, lx, 112f, 150f, 150f, OverlayShape.CROSS, ""),
                    button(InputMask.A, cluster.maxX - 72f, cluster.minY, 72f, 72f, OverlayShape.CIRCLE, "A"),
                    button(InputMask.B, cluster.minX, cluster.maxY - 72f, 72f, 72f, OverlayShape.CIRCLE, "B"),
                    item(OverlayControl.Pause, lx, barY, 44f, 36f, OverlayShape.RECT, "Pause"),
                    button(InputMask.SELECT, lx + 44f + 8f, barY, 64f, 36f, OverlayShape.RECT, "Select"),
                    item(OverlayControl.FastForward, ffX, barY, 44f, 36f, OverlayShape.RECT, "FF"),
                    button(InputMask.START, ffX - 8f - 64f, barY, 64f, 36f, OverlayShape.RECT, "Start"),
                ),
                reservedBottom = 0f,
            )
        }

        private fun coconutPortrait(w: Float, h: Float, safe: Insets): OverlayLayout {
            val b = h - safe.bottom
            val lx = safe.leading + 20f
            val rightX = w - safe.trailing - 20f - 170f
            // Same cluster square as gbPortrait, but it holds a single button.
            val cluster = Box(rightX, b - 146f - 170f, 170f, 170f)
            val cx = w / 2f
            val modY = b - 114f - 18f
            // The single 96pt Fire button (A bit) is centred in the cluster, and the START bit is
            // labelled Reset.
            return OverlayLayout(
                listOf(
                    item(OverlayControl.Dpad, lx, b - 154f - 156f, 156f, 156f, OverlayShape.CROSS, ""),
                    button(InputMask.A, cluster.midX - 48f, cluster.midY - 48f, 96f, 96f, OverlayShape.CIRCLE, "Fire"),
                    button(InputMask.SELECT, cx - 12f - 72f, modY, 72f, 36f, OverlayShape.RECT, "Select"),
                    button(InputMask.START, cx + 12f, modY, 72f, 36f, OverlayShape.RECT, "Reset"),
                ),
                reservedBottom = 324f,
            )
        }

        private fun coconutLandscape(w: Float, h: Float, safe: Insets): OverlayLayout {
            val lx = SymmetricInsets.horizontal(safe.leading, safe.trailing, 12f)
            val rx = w - lx
            val barY = h - maxOf(safe.bottom, 8f) - 36f - 6f
            // Fire is centred in this 168 by 160 box: its left edge is midX - 48 = rx - 132, which
            // is 36pt in from the box's left side.
            val cluster = Box(rx - 168f, 112f, 168f, 160f)
            val ffX = rx - 44f
            return OverlayLayout(
                listOf(
                    item(OverlayControl.Dpad, lx, 112f, 150f, 150f, OverlayShape.CROSS, ""),
                    button(InputMask.A, cluster.midX - 48f, cluster.midY - 48f, 96f, 96f, OverlayShape.CIRCLE, "Fire"),
                    item(OverlayControl.Pause, lx, barY, 44f, 36f, OverlayShape.RECT, "Pause"),
                    button(InputMask.SELECT, lx + 44f + 8f, barY, 64f, 36f, OverlayShape.RECT, "Select"),
                    item(OverlayControl.FastForward, ffX, barY, 44f, 36f, OverlayShape.RECT, "FF"),
                    button(InputMask.START, ffX - 8f - 64f, barY, 64f, 36f, OverlayShape.RECT, "Reset"),
                ),
                reservedBottom = 0f,
            )
        }

        private fun kiwiPortrait(w: Float, h: Float, safe: Insets, six: Boolean): OverlayLayout {
            val b = h - safe.bottom
            val lx = safe.leading + 22f
            val rx = w - safe.trailing - 22f
            // With six set, the d-pad shrinks to 132pt.
            val padW = if (six) 132f else 150f
            // The (150 - padW) / 2 offset keeps a smaller pad centred in the 150pt slot, moving a
            // 132pt pad 9pt down.
            val pad = Box(lx, b - 190f - 150f + (150f - padW) / 2f, padW, padW)
            // Select and Run get their tops at b - 152.
            val modY = b - 134f - 18f
            val face = if (six) {
                // sixButtonRows takes the bottom row's top edge. Subtracting 27, half of its 54pt
                // buttons, centres that row 4pt below the pad's centre.
                sixButtonRows(rx, pad.midY + 4f - 27f)
            } else {
                // faceY = pad.midY - 50 places the 72pt buttons with their centres 14pt above the
                // pad's centre.
                val faceY = pad.midY - 36f - 14f
                val aBox = Box(rx - 72f, faceY, 72f, 72f)
                listOf(
                    button(InputMask.B, aBox.minX - 16f - 72f, aBox.minY, 72f, 72f, OverlayShape.CIRCLE, "II"),
                    button(InputMask.A, aBox.minX, aBox.minY, 72f, 72f, OverlayShape.CIRCLE, "I"),
                )
            }
            val cx = w / 2f
            // Item order is d-pad, then face buttons, then Select and Run (the START bit).
            return OverlayLayout(
                listOf(OverlayItem(OverlayControl.Dpad, pad, OverlayShape.CROSS, "")) +
                    face +
                    listOf(
                        button(InputMask.SELECT, cx - 12f - 72f, modY, 72f, 36f, OverlayShape.RECT, "Select"),
                        button(InputMask.START, cx + 12f, modY, 72f, 36f, OverlayShape.RECT, "Run"),
                    ),
                reservedBottom = 352f,
            )
        }

        private fun kiwiLandscape(w: Float, h: Float, safe: Insets, six: Boolean): OverlayLayout {
            val lx = SymmetricInsets.horizontal(safe.leading, safe.trailing, 12f)
            val rx = w - lx
            val barY = h - maxOf(safe.bottom, 8f) - 36f - 6f
            val face = if (six) {
                // In landscape, the bottom row's top sits at a fixed 180pt.
                sixButtonRows(rx, 180f)
            } else {
                // B is placed 20pt lower than A (160 against 140), staggering the pair.
                val aBox = Box(rx - 72f, 140f, 72f, 72f)
                listOf(
                    button(InputMask.B, aBox.minX - 12f - 72f, 160f, 72f, 72f, OverlayShape.CIRCLE, "II"),
                    button(InputMask.A, aBox.minX, aBox.minY, 72f, 72f, OverlayShape.CIRCLE, "I"),
                )
            }
            // Pause and FF sit side by side at the top left, while Select and Run take opposite
            // ends of the bottom bar.
            return OverlayLayout(
                listOf(
                    item(OverlayControl.Pause, lx, 14f, 44f, 36f, OverlayShape.RECT, "Pause"),
                    item(OverlayControl.FastForward, 44f + lx + 8f, 14f, 44f, 36f, OverlayShape.RECT, "FF"),
                    item(OverlayControl.Dpad, lx, 112f, 150f, 150f, OverlayShape.CROSS, ""),
                ) +
                    face +
                    listOf(
                        button(InputMask.SELECT, lx, barY, 64f, 36f, OverlayShape.RECT, "Select"),
                        button(InputMask.START, rx - 64f, barY, 64f, 36f, OverlayShape.RECT, "Run"),
                    ),
                reservedBottom = 0f,
            )
        }

        /** Two rows of three 54pt buttons ending at `right`: I–III on the bottom row at `bottomY`,
         *  IV–VI above it. */
        private fun sixButtonRows(right: Float, bottomY: Float): List<OverlayItem> {
            // Row width is 3 × 54 + 2 × 8 = 178 = 162 + 16, so the third column's right edge lands
            // exactly on right.
            val left = right - 162f - 16f
            val d = 54f
            val gap = 8f
            // Columns start at left, left + 62 and left + 124.
            fun col(i: Int) = left + i * (d + gap)
            // The top row sits 10pt above the bottom row, a wider gap than the 8pt between
            // columns.
            val topY = bottomY - d - 10f
            // Bottom row, left to right: III (X bit), II (B bit), I (A bit). Top row: IV (Y), V
            // (L), VI (R).
            return listOf(
                button(InputMask.X, col(0), bottomY, d, d, OverlayShape.CIRCLE, "III"),
                button(InputMask.B, col(1), bottomY, d, d, OverlayShape.CIRCLE, "II"),
                button(InputMask.A, col(2), bottomY, d, d, OverlayShape.CIRCLE, "I"),
                button(InputMask.Y, col(0), topY, d, d, OverlayShape.CIRCLE, "IV"),
                button(InputMask.L, col(1), topY, d, d, OverlayShape.CIRCLE, "V"),
                button(InputMask.R, col(2), topY, d, d, OverlayShape.CIRCLE, "VI"),
            )
        }

        private fun cherryPortrait(w: Float, h: Float, safe: Insets, gameGear: Boolean): OverlayLayout {
            val b = h - safe.bottom
            val lx = safe.leading + 20f
            val rightX = w - safe.trailing - 20f - 170f
            val cluster = Box(rightX, b - 146f - 170f, 170f, 170f)
            // faceY = cluster.midY - 38 centres the 76pt buttons vertically in the cluster.
            val faceY = cluster.midY - 38f
            // B (labelled 1) sits 10pt left of A (labelled 2), both right-aligned in the cluster.
            // The single START key is centred at w / 2, and its label depends on gameGear.
            return OverlayLayout(
                listOf(
                    item(OverlayControl.Dpad, lx, b - 154f - 156f, 156f, 156f, OverlayShape.CROSS, ""),
                    button(InputMask.B, cluster.maxX - 76f - 10f - 76f, faceY, 76f, 76f, OverlayShape.CIRCLE, "1"),
                    button(InputMask.A, cluster.maxX - 76f, faceY, 76f, 76f, OverlayShape.CIRCLE, "2"),
                    button(
                        InputMask.START,
                        w / 2f - 36f,
                        b - 114f - 18f,
                        72f,
                        36f,
                        OverlayShape.RECT,
                        if (gameGear) "Start" else "Pause",
                    ),
                ),
                reservedBottom = 324f,
            )
        }

        private fun cherryLandscape(w: Float, h: Float, safe: Insets, gameGear: Boolean): OverlayLayout {
            val lx = SymmetricInsets.horizontal(safe.leading, safe.trailing, 12f)
            val rx = w - lx
            val barY = h - maxOf(safe.bottom, 8f) - 36f - 6f
            val cluster = Box(rx - 168f, 112f, 168f, 160f)
            // faceY = midY - 36 centres the 72pt buttons. Putting B at the cluster's left and A at
            // its right leaves a 24pt gap in the 168pt width.
            val faceY = cluster.midY - 36f
            val ffX = rx - 44f
            // The bar has no Select key. The START key takes the slot left of FF and, as in
            // portrait, is labelled by gameGear.
            return OverlayLayout(
                listOf(
                    item(OverlayControl.Dpad, lx, 112f, 150f, 150f, OverlayShape.CROSS, ""),
                    button(InputMask.B, cluster.minX, faceY, 72f, 72f, OverlayShape.CIRCLE, "1"),
                    button(InputMask.A, cluster.maxX - 72f, faceY, 72f, 72f, OverlayShape.CIRCLE, "2"),
                    item(OverlayControl.Pause, lx, barY, 44f, 36f, OverlayShape.RECT, "Pause"),
                    item(OverlayControl.FastForward, ffX, barY, 44f, 36f, OverlayShape.RECT, "FF"),
                    button(
                        InputMask.START,
                        ffX - 8f - 64f,
                        barY,
                        64f,
                        36f,
                        OverlayShape.RECT,
                        if (gameGear) "Start" else "Pause",
                    ),
                ),
                reservedBottom = 0f,
            )
        }

        /** The left bottom key: Select on AES, Coin otherwise. */
        private fun durianLeftKey(aes: Boolean, x: Float, y: Float, w: Float): OverlayItem =
            if (aes) {
                // With aes, the left key sends the SELECT bit.
                button(InputMask.SELECT, x, y, w, 36f, OverlayShape.RECT, "Select")
            } else {
                // Without aes, it sends the L bit under the Coin label, so the same slot maps to a
                // different bit.
                button(InputMask.L, x, y, w, 36f, OverlayShape.RECT, "Coin")
            }

        private fun durianPortrait(w: Float, h: Float, safe: Insets, aes: Boolean): OverlayLayout {
            val b = h - safe.bottom
            val lx = 20f + safe.leading
            // The right margin here is 16, against 20 on the left.
            val rx = w - safe.trailing - 16f
            // Narrow screens shrink the d-pad and the face diamond.
            val compact = rx - (lx + 156f) < 192f
            val padW = if (compact) 140f else 156f
            val faceW = if (compact) 172f else 184f
            // The (184 - faceW) / 2 term keeps the face box centred where a 184pt box would sit,
            // 6pt lower when compact.
            val face = Box(rx - faceW, b - 302f + (184f - faceW) / 2f, faceW, faceW)
            // barY = b - 86 sets the row holding Start and the left key.
            val barY = b - 86f
            val cx = w / 2f
            // The d-pad's y uses the same centring, moving a 140pt pad 8pt down within the 156pt
            // slot.
            return OverlayLayout(
                listOf(
                    item(OverlayControl.Dpad, lx, (156f - padW) / 2f + (b - 288f), padW, padW, OverlayShape.CROSS, ""),
                ) +
                    diamond(face, if (compact) 56f else 60f, NEO_LABELS) +
                    listOf(
                        durianLeftKey(aes, cx - 12f - 80f, barY, 80f),
                        button(InputMask.START, 12f + cx, barY, 80f, 36f, OverlayShape.RECT, "Start"),
                    ),
                reservedBottom = 310f,
            )
        }

        private fun durianLandscape(w: Float, h: Float, safe: Insets, aes: Boolean): OverlayLayout {
            val lx = SymmetricInsets.horizontal(safe.leading, safe.trailing, 12f)
            val rx = w - lx
            val barY = h - maxOf(safe.bottom, 8f) - 36f - 6f
            // Pause and FF are 44pt squares here. The d-pad is 132pt at y 130, and the 148pt
            // diamond box starts 8pt higher, at 122.
            return OverlayLayout(
                listOf(
                    item(OverlayControl.Pause, lx, 16f, 44f, 44f, OverlayShape.RECT, "Pause"),
                    item(OverlayControl.FastForward, lx + 44f + 8f, 16f, 44f, 44f, OverlayShape.RECT, "FF"),
                    item(OverlayControl.Dpad, lx, 130f, 132f, 132f, OverlayShape.CROSS, ""),
                ) +
                    diamond(Box(rx - 148f, 122f, 148f, 148f), 48f, NEO_LABELS) +
                    listOf(
                        durianLeftKey(aes, lx, barY, 70f),
                        button(InputMask.START, rx - 70f, barY, 70f, 36f, OverlayShape.RECT, "Start"),
                    ),
                reservedBottom = 0f,
            )
        }

        /** Rows of `d`-sized circles ending at `right`: `bottom` at `bottomY`, `top` (if any) one row
         *  above it. */
        private fun rowsOfThree(
            right: Float,
            bottomY: Float,
            d: Float,
            gap: Float,
            bottom: List<Pair<InputMask, String>>,
            top: List<Pair<InputMask, String>>?,
        ): List<OverlayItem> {
            // left is computed for exactly three keys, so a row ends at right only when its list
            // has three entries. A shorter list stays aligned to that same left start.
            val left = right - 3f * d - 2f * gap
            // Keys are placed left to right in list order, each at left + i × (d + gap).
            fun row(y: Float, keys: List<Pair<InputMask, String>>) = keys.mapIndexed { i, (bit, label) ->
                button(bit, left + i * (d + gap), y, d, d, OverlayShape.CIRCLE, label)
            }
            // The top row sits one button plus one gap above the bottom row; a null top adds
            // nothing.
            return row(bottomY, bottom) + (top?.let { row(bottomY - d - gap, it) } ?: emptyList())
        }

        private fun plumPortrait(w: Float, h: Float, safe: Insets, six: Boolean): OverlayLayout {
            val b = h - safe.bottom
            val lx = safe.leading + 22f
            val rx = w - safe.trailing - 22f
            // 180 = 3 × 56 + 2 × 6 is the width of the face rows. The pad therefore shrinks to
            // 132pt when those rows would start less than 6pt past a 150pt pad.
            val padW = if (rx - 180f < lx + 150f + 6f) 132f else 150f
            // The (150 - padW) / 2 offset keeps a shrunken pad centred in its 150pt slot.
            val pad = Box(lx, b - 190f - 150f + (150f - padW) / 2f, padW, padW)
            val modY = b - 134f - 18f
            // With six, a Mode key sending SELECT sits beside Start; otherwise a single Start is
            // centred at w / 2.
            val mods = if (six) {
                val cx = w / 2f
                listOf(
                    button(InputMask.SELECT, cx - 12f - 72f, modY, 72f, 36f, OverlayShape.RECT, "Mode"),
                    button(InputMask.START, cx + 12f, modY, 72f, 36f, OverlayShape.RECT, "Start"),
                )
            } else {
                listOf(button(InputMask.START, w / 2f - 36f, modY, 72f, 36f, OverlayShape.RECT, "Start"))
            }
            // The bottom row's top is pad.midY - 28, which centres 56pt buttons on the pad. It
            // moves 31pt down when a top row is added; the Int 31 is widened to Float by the
            // addition.
            return OverlayLayout(
                listOf(OverlayItem(OverlayControl.Dpad, pad, OverlayShape.CROSS, "")) +
                    rowsOfThree(
                        rx,
                        pad.midY - 28f + (if (six) 31 else 0),
                        56f,
                        6f,
                        GENESIS_BOTTOM,
                        if (six) GENESIS_TOP else null,
                    ) +
                    mods,
                reservedBottom = 352f,
            )
        }

        private fun plumLandscape(w: Float, h: Float, safe: Insets, six: Boolean): OverlayLayout {
            val lx = SymmetricInsets.horizontal(safe.leading, safe.trailing, 12f)
            val rx = w - lx
            val barY = h - maxOf(safe.bottom, 8f) - 36f - 6f
            // listOfNotNull drops the Mode slot when six is false, leaving only Start at the right
            // end of the bar.
            return OverlayLayout(
                listOf(
                    item(OverlayControl.Pause, lx, 14f, 44f, 36f, OverlayShape.RECT, "Pause"),
                    item(OverlayControl.FastForward, 44f + lx + 8f, 14f, 44f, 36f, OverlayShape.RECT, "FF"),
                    item(OverlayControl.Dpad, lx, 112f, 150f, 150f, OverlayShape.CROSS, ""),
                ) +
                    rowsOfThree(rx, 180f, 52f, 6f, GENESIS_BOTTOM, if (six) GENESIS_TOP else null) +
                    listOfNotNull(
                        if (six) button(InputMask.SELECT, lx, barY, 64f, 36f, OverlayShape.RECT, "Mode") else null,
                        button(InputMask.START, rx - 64f, barY, 64f, 36f, OverlayShape.RECT, "Start"),
                    ),
                reservedBottom = 0f,
            )
        }

        private fun nesPortrait(w: Float, h: Float, safe: Insets): OverlayLayout {
            val b = h - safe.bottom
            val lx = safe.leading + 22f
            val rx = w - safe.trailing - 22f
            val pad = Box(lx, b - 190f - 150f, 150f, 150f)
            // faceY puts the 72pt buttons' centres 14pt above the pad's centre, as in
            // kiwiPortrait.
            val faceY = pad.midY - 36f - 14f
            val aBox = Box(rx - 72f, faceY, 72f, 72f)
            // bBox sits 16pt left of aBox. Both boxes are kept as values so the Turbo items below
            // can align to their edges.
            val bBox = Box(aBox.minX - 16f - 72f, faceY, 72f, 72f)
            val modY = b - 134f - 18f
            val cx = w / 2f
            // Each Turbo item carries the bit of the button above it and sits 8pt under that
            // button, with the same 72pt width and a 28pt height.
            return OverlayLayout(
                listOf(
                    OverlayItem(OverlayControl.Dpad, pad, OverlayShape.CROSS, ""),
                    OverlayItem(OverlayControl.Button(InputMask.B), bBox, OverlayShape.CIRCLE, "B"),
                    OverlayItem(OverlayControl.Button(InputMask.A), aBox, OverlayShape.CIRCLE, "A"),
                    item(OverlayControl.Turbo(InputMask.B), bBox.minX, bBox.maxY + 8f, 72f, 28f, OverlayShape.RECT, "Turbo"),
                    item(OverlayControl.Turbo(InputMask.A), aBox.minX, aBox.maxY + 8f, 72f, 28f, OverlayShape.RECT, "Turbo"),
                    button(InputMask.SELECT, cx - 12f - 72f, modY, 72f, 36f, OverlayShape.RECT, "Select"),
                    button(InputMask.START, cx + 12f, modY, 72f, 36f, OverlayShape.RECT, "Start"),
                ),
                reservedBottom = 352f,
            )
        }

        private fun gbaLandscape(w: Float, h: Float, safe: Insets): OverlayLayout {
            val lx = SymmetricInsets.horizontal(safe.leading, safe.trailing, 12f)
            val rx = w - lx
            val barY = h - maxOf(safe.bottom, 8f) - 36f - 6f
            // The cluster is narrower than gbLandscape's, 124 by 136, and holds 62pt A and B on
            // the diagonal.
            val cluster = Box(rx - 124f, 112f, 124f, 136f)
            val ffX = rx - 44f
            // L and R sit at y 14, each starting from its side's margin.
            return OverlayLayout(
                listOf(
                    button(InputMask.L, lx, 14f, 104f, 40f, OverlayShape.SHOULDER_LEFT, "L"),
                    button(InputMask.R, rx - 104f, 14f, 104f, 40f, OverlayShape.SHOULDER_RIGHT, "R"),
                    item(OverlayControl.Dpad, lx, 120f, 120f, 120f, OverlayShape.CROSS, ""),
                    button(InputMask.A, cluster.maxX - 62f, cluster.minY, 62f, 62f, OverlayShape.CIRCLE, "A"),
                    button(InputMask.B, cluster.minX, cluster.maxY - 62f, 62f, 62f, OverlayShape.CIRCLE, "B"),
                    item(OverlayControl.Pause, lx, barY, 44f, 36f, OverlayShape.RECT, "Pause"),
                    button(InputMask.SELECT, lx + 44f + 8f, barY, 64f, 36f, OverlayShape.RECT, "Select"),
                    item(OverlayControl.FastForward, ffX, barY, 44f, 36f, OverlayShape.RECT, "FF"),
                    button(InputMask.START, ffX - 8f - 64f, barY, 64f, 36f, OverlayShape.RECT, "Start"),
                ),
                reservedBottom = 0f,
            )
        }

        private fun snesPortrait(w: Float, h: Float, safe: Insets): OverlayLayout {
            val b = h - safe.bottom
            val lx = safe.leading + 16f
            val rx = w - safe.trailing - 16f
            // The 184pt face box's top sits 302pt above b, so its bottom is 118pt above b.
            val face = Box(rx - 184f, b - 302f, 184f, 184f)
            // Shoulder tops sit 378pt above b.
            val shoulderY = b - 378f
            val cx = w / 2f
            val barY = b - 86f
            // The d-pad uses safe.leading + 20 rather than lx, so it sits 4pt further in than the
            // L shoulder.
            return OverlayLayout(
                listOf(
                    button(InputMask.L, lx, shoulderY, 112f, 44f, OverlayShape.SHOULDER_LEFT, "L"),
                    button(InputMask.R, rx - 112f, shoulderY, 112f, 44f, OverlayShape.SHOULDER_RIGHT, "R"),
                    item(OverlayControl.Dpad, safe.leading + 20f, b - 288f, 156f, 156f, OverlayShape.CROSS, ""),
                ) +
                    diamond(face, 60f) +
                    listOf(
                        button(InputMask.SELECT, cx - 12f - 80f, barY, 80f, 36f, OverlayShape.RECT, "Select"),
                        button(InputMask.START, cx + 12f, barY, 80f, 36f, OverlayShape.RECT, "Start"),
                    ),
                reservedBottom = 386f,
            )
        }

        private fun snesLandscape(w: Float, h: Float, safe: Insets): OverlayLayout {
            val lx = SymmetricInsets.horizontal(safe.leading, safe.trailing, 12f)
            val rx = w - lx
            val barY = h - maxOf(safe.bottom, 8f) - 36f - 6f
            // The 168pt face box starts at y 130, 10pt above the top of the 140pt d-pad.
            val face = Box(rx - 168f, 130f, 168f, 168f)
            return OverlayLayout(
                listOf(
                    item(OverlayControl.Pause, lx, 16f, 44f, 44f, OverlayShape.RECT, "Pause"),
                    item(OverlayControl.FastForward, 44f + lx + 8f, 16f, 44f, 44f, OverlayShape.RECT, "FF"),
                    button(InputMask.L, lx, 72f, 136f, 44f, OverlayShape.SHOULDER_LEFT, "L"),
                    button(InputMask.R, rx - 136f, 72f, 136f, 44f, OverlayShape.SHOULDER_RIGHT, "R"),
                    item(OverlayControl.Dpad, lx, 140f, 140f, 140f, OverlayShape.CROSS, ""),
                ) +
                    diamond(face, 52f) +
                    listOf(
                        button(InputMask.SELECT, lx, barY, 76f, 36f, OverlayShape.RECT, "Select"),
                        button(InputMask.START, rx - 76f, barY, 76f, 36f, OverlayShape.RECT, "Start"),
                    ),
                reservedBottom = 0f,
            )
        }

        private fun figPortrait(w: Float, h: Float, safe: Insets): OverlayLayout {
            val b = h - safe.bottom
            val lx = safe.leading + 16f
            val rx = w - safe.trailing - 16f
            val face = Box(rx - 184f, b - 302f, 184f, 184f)
            val barY = b - 86f
            val l1Y = b - 378f
            // L2 and R2 sit 6pt above the 44pt L1/R1 row, which starts 378pt above b. At 40pt
            // tall, they top out at b - 424.
            val l2Y = l1Y - 6f - 40f
            val rShoulderX = rx - 112f
            val cx = w / 2f
            // analogX centres the 72pt Analog key on cx. Select ends 12pt left of it, and Start
            // begins 12pt right of it at cx + 48.
            val analogX = cx - 36f
            return OverlayLayout(
                listOf(
                    button(InputMask.L2, lx, l2Y, 112f, 40f, OverlayShape.SHOULDER_LEFT, "L2"),
                    button(InputMask.L, lx, l1Y, 112f, 44f, OverlayShape.SHOULDER_LEFT, "L1"),
                    button(InputMask.R2, rShoulderX, l2Y, 112f, 40f, OverlayShape.SHOULDER_RIGHT, "R2"),
                    button(InputMask.R, rShoulderX, l1Y, 112f, 44f, OverlayShape.SHOULDER_RIGHT, "R1"),
                    item(OverlayControl.Dpad, safe.leading + 20f, b - 288f, 156f, 156f, OverlayShape.CROSS, ""),
                ) +
                    diamond(face, 60f, PS_LABELS) +
                    listOf(
                        button(InputMask.SELECT, analogX - 12f - 72f, barY, 72f, 36f, OverlayShape.RECT, "Select"),
                        button(InputMask.ANALOG, analogX, barY, 72f, 36f, OverlayShape.RECT, "Analog"),
                        button(InputMask.START, cx + 36f + 12f, barY, 72f, 36f, OverlayShape.RECT, "Start"),
                    ),
                reservedBottom = 432f,
            )
        }

        private fun figLandscape(w: Float, h: Float, safe: Insets): OverlayLayout {
            val lx = SymmetricInsets.horizontal(safe.leading, safe.trailing, 12f)
            val rx = w - lx
            val barY = h - maxOf(safe.bottom, 8f) - 36f - 6f
            // The right shoulders are flush with rx. L2 at y 68 and L1 at y 114 leave a 6pt gap
            // between the 40pt rows.
            val rShoulderX = rx - 120f
            // Start is flush with rx and Analog sits 8pt to its left, while Select sits alone at
            // the left end.
            val startX = rx - 70f
            return OverlayLayout(
                listOf(
                    item(OverlayControl.Pause, lx, 16f, 44f, 44f, OverlayShape.RECT, "Pause"),
                    item(OverlayControl.FastForward, 44f + lx + 8f, 16f, 44f, 44f, OverlayShape.RECT, "FF"),
                    button(InputMask.L2, lx, 68f, 120f, 40f, OverlayShape.SHOULDER_LEFT, "L2"),
                    button(InputMask.L, lx, 114f, 120f, 40f, OverlayShape.SHOULDER_LEFT, "L1"),
                    button(InputMask.R2, rShoulderX, 68f, 120f, 40f, OverlayShape.SHOULDER_RIGHT, "R2"),
                    button(InputMask.R, rShoulderX, 114f, 120f, 40f, OverlayShape.SHOULDER_RIGHT, "R1"),
                    item(OverlayControl.Dpad, lx, 166f, 132f, 132f, OverlayShape.CROSS, ""),
                ) +
                    diamond(Box(rx - 148f, 162f, 148f, 148f), 48f, PS_LABELS) +
                    listOf(
                        button(InputMask.SELECT, lx, barY, 70f, 36f, OverlayShape.RECT, "Select"),
                        button(InputMask.ANALOG, startX - 8f - 70f, barY, 70f, 36f, OverlayShape.RECT, "Analog"),
                        button(InputMask.START, startX, barY, 70f, 36f, OverlayShape.RECT, "Start"),
                    ),
                reservedBottom = 0f,
            )
        }

        private fun kumquatPortrait(w: Float, h: Float, safe: Insets): OverlayLayout {
            val b = h - safe.bottom
            val lx = safe.leading + 20f
            val rx = w - safe.trailing - 16f
            val shoulderY = b - 440f
            // The pad starts 16pt below the 44pt shoulder row.
            val padY = 44f + shoulderY + 16f
            // This layout has both a d-pad and a stick item, so mask reads the first and
            // stickPosition reads the second.
            val pad = Box(lx, padY, 140f, 140f)
            val barY = b - 86f
            val cx = w / 2f
            // The 104pt stick is centred under the pad, 12pt below it, and the diamond box starts
            // 14pt above the pad. The R shoulder uses a 20pt trailing margin, while rx uses 16.
            return OverlayLayout(
                listOf(
                    button(InputMask.L, lx, shoulderY, 112f, 44f, OverlayShape.SHOULDER_LEFT, "L"),
                    button(
                        InputMask.R,
                        w - safe.trailing - 20f - 112f,
                        shoulderY,
                        112f,
                        44f,
                        OverlayShape.SHOULDER_RIGHT,
                        "R",
                    ),
                    item(OverlayControl.Dpad, pad.x, pad.y, pad.width, pad.height, OverlayShape.CROSS, ""),
                    item(OverlayControl.Stick, pad.midX - 52f, pad.maxY + 12f, 104f, 104f, OverlayShape.STICK, ""),
                ) +
                    diamond(Box(rx - 168f, padY - 14f, 168f, 168f), 56f, PS_LABELS) +
                    listOf(
                        button(InputMask.SELECT, cx - 12f - 72f, barY, 72f, 36f, OverlayShape.RECT, "Select"),
                        button(InputMask.START, cx + 12f, barY, 72f, 36f, OverlayShape.RECT, "Start"),
                    ),
                reservedBottom = 448f,
            )
        }

        private fun kumquatLandscape(w: Float, h: Float, safe: Insets): OverlayLayout {
            val lx = SymmetricInsets.horizontal(safe.leading, safe.trailing, 12f)
            val rx = w - lx
            val barY = h - maxOf(safe.bottom, 8f) - 36f - 6f
            // The 88pt stick sits centred 8pt below this pad.
            val pad = Box(lx, 116f, 120f, 120f)
            // The 40pt diamond fills a 120pt box aligned with the R shoulder, starting 8pt below
            // that shoulder's bottom at 108.
            val rShoulderX = rx - 120f
            // Start is flush with rx and Select sits 8pt to its left.
            val startX = rx - 56f
            return OverlayLayout(
                listOf(
                    item(OverlayControl.Pause, lx, 16f, 44f, 44f, OverlayShape.RECT, "Pause"),
                    item(OverlayControl.FastForward, lx + 44f + 8f, 16f, 44f, 44f, OverlayShape.RECT, "FF"),
                    button(InputMask.L, lx, 68f, 120f, 40f, OverlayShape.SHOULDER_LEFT, "L"),
                    button(InputMask.R, rShoulderX, 68f, 120f, 40f, OverlayShape.SHOULDER_RIGHT, "R"),
                    item(OverlayControl.Dpad, pad.x, pad.y, pad.width, pad.height, OverlayShape.CROSS, ""),
                    item(OverlayControl.Stick, pad.midX - 44f, pad.maxY + 8f, 88f, 88f, OverlayShape.STICK, ""),
                ) +
                    diamond(Box(rShoulderX, 116f, 120f, 120f), 40f, PS_LABELS) +
                    listOf(
                        button(InputMask.SELECT, startX - 8f - 56f, barY, 56f, 36f, OverlayShape.RECT, "Select"),
                        button(InputMask.START, startX, barY, 56f, 36f, OverlayShape.RECT, "Start"),
                    ),
                reservedBottom = 0f,
            )
        }

        private fun starfruitPortrait(w: Float, h: Float, safe: Insets): OverlayLayout {
            val b = h - safe.bottom
            val lx = safe.leading + 20f
            val rx = w - safe.trailing - 16f
            val shoulderY = b - 440f
            // The pad starts 104pt below the shoulder top, which clears the L row and the Z row
            // beneath it (44 + 8 + 44 = 96).
            val pad = Box(lx, 104f + shoulderY, 120f, 120f)
            // The C-button box is centred vertically on the pad, since 66 is half of 132.
            val cBox = Box(rx - 132f, pad.midY - 66f, 132f, 132f)
            // The 64pt button (B bit, labelled A) is flush with rx, 20pt below the C box. The
            // smaller 52pt button (Y bit, labelled B) sits 8pt to its left and 12pt higher.
            val aBox = Box(rx - 64f, cBox.maxY + 20f, 64f, 64f)
            val bBox = Box(aBox.minX - 8f - 52f, cBox.maxY + 8f, 52f, 52f)
            // The 128pt stick is centred 8pt under the pad. Start is centred at w / 2, with its
            // bottom 12pt above b.
            return OverlayLayout(
                listOf(
                    button(InputMask.L, lx, shoulderY, 88f, 44f, OverlayShape.SHOULDER_LEFT, "L"),
                    button(
                        InputMask.R,
                        w - safe.trailing - 20f - 88f,
                        shoulderY,
                        88f,
                        44f,
                        OverlayShape.SHOULDER_RIGHT,
                        "R",
                    ),
                    button(InputMask.L2, lx, shoulderY + 44f + 8f, 88f, 44f, OverlayShape.SHOULDER_LEFT, "Z"),
                    item(OverlayControl.Dpad, pad.x, pad.y, pad.width, pad.height, OverlayShape.CROSS, ""),
                    item(OverlayControl.Stick, pad.midX - 64f, pad.maxY + 8f, 128f, 128f, OverlayShape.STICK, ""),
                ) +
                    cButtons(cBox, 44f) +
                    listOf(
                        OverlayItem(OverlayControl.Button(InputMask.Y), bBox, OverlayShape.CIRCLE, "B"),
                        OverlayItem(OverlayControl.Button(InputMask.B), aBox, OverlayShape.CIRCLE, "A"),
                        button(InputMask.START, w / 2f - 36f, b - 36f - 12f, 72f, 36f, OverlayShape.RECT, "Start"),
                    ),
                reservedBottom = 448f,
            )
        }

        private fun starfruitLandscape(w: Float, h: Float, safe: Insets): OverlayLayout {
            val lx = SymmetricInsets.horizontal(safe.leading, safe.trailing, 12f)
            val rx = w - lx
            // This bar is 32pt tall, so barY subtracts 32 rather than 36.
            val barY = h - maxOf(safe.bottom, 8f) - 32f - 6f
            // The stick frame is placed first and the d-pad is centred horizontally above it:
            // 100pt tall from y 112, ending 8pt above the stick's top at 220.
            val stickBox = Box(lx, 220f, 108f, 108f)
            val cBox = Box(rx - 112f, 112f, 112f, 112f)
            val aBox = Box(rx - 56f, cBox.maxY + 10f, 56f, 56f)
            // As in portrait, B (Y bit) is the smaller button; here it sits 6pt left of A and 6pt
            // higher.
            val bBox = Box(aBox.minX - 6f - 44f, cBox.maxY + 4f, 44f, 44f)
            return OverlayLayout(
                listOf(
                    item(OverlayControl.Pause, lx, 16f, 44f, 44f, OverlayShape.RECT, "Pause"),
                    item(OverlayControl.FastForward, lx + 44f + 8f, 16f, 44f, 44f, OverlayShape.RECT, "FF"),
                    button(InputMask.L, lx, 68f, 72f, 36f, OverlayShape.SHOULDER_LEFT, "L"),
                    button(InputMask.L2, lx + 72f + 6f, 68f, 72f, 36f, OverlayShape.SHOULDER_LEFT, "Z"),
                    button(InputMask.R, rx - 72f, 68f, 72f, 36f, OverlayShape.SHOULDER_RIGHT, "R"),
                    item(OverlayControl.Dpad, stickBox.midX - 50f, 112f, 100f, 100f, OverlayShape.CROSS, ""),
                    OverlayItem(OverlayControl.Stick, stickBox, OverlayShape.STICK, ""),
                ) +
                    cButtons(cBox, 36f) +
                    listOf(
                        OverlayItem(OverlayControl.Button(InputMask.Y), bBox, OverlayShape.CIRCLE, "B"),
                        OverlayItem(OverlayControl.Button(InputMask.B), aBox, OverlayShape.CIRCLE, "A"),
                        button(InputMask.START, rx - 64f, barY, 64f, 32f, OverlayShape.RECT, "Start"),
                    ),
                reservedBottom = 0f,
            )
        }

        /** The four C buttons in a diamond (up, right, down, left) inside `box`. */
        private fun cButtons(box: Box, d: Float): List<OverlayItem> {
            // x and y centre a d-sized button across and down the box, and each button touches one
            // edge of it.
            val x = box.midX - d / 2f
            val y = box.midY - d / 2f
            // Order is C_UP top, C_RIGHT right, C_DOWN bottom, C_LEFT left. With a 132pt box and
            // 44pt buttons, the up and down buttons leave 44pt between them.
            return listOf(
                button(InputMask.C_UP, x, box.minY, d, d, OverlayShape.CIRCLE, "▲"),
                button(InputMask.C_RIGHT, box.maxX - d, y, d, d, OverlayShape.CIRCLE, "▶"),
                button(InputMask.C_DOWN, x, box.maxY - d, d, d, OverlayShape.CIRCLE, "▼"),
                button(InputMask.C_LEFT, box.minX, y, d, d, OverlayShape.CIRCLE, "◀"),
            )
        }

        private fun pearPortrait(w: Float, h: Float, safe: Insets): OverlayLayout {
            val b = h - safe.bottom
            val lx = safe.leading + 16f
            val rx = w - safe.trailing - 16f
            // Shoulder tops sit 196pt above b, the highest point of this layout.
            val shoulderY = b - 196f
            val cx = w / 2f
            // modY is 2pt lower than the shoulders, centring the 36pt keys on the 40pt shoulder
            // row.
            val modY = shoulderY + 2f
            // The face box uses a 12pt trailing margin, smaller than the 16 used for rx.
            val faceX = w - safe.trailing - 12f - 148f
            // Select and Start share the shoulder row between L and R, 6pt either side of cx.
            return OverlayLayout(
                listOf(
                    button(InputMask.L, lx, shoulderY, 88f, 40f, OverlayShape.SHOULDER_LEFT, "L"),
                    button(InputMask.R, rx - 88f, shoulderY, 88f, 40f, OverlayShape.SHOULDER_RIGHT, "R"),
                    button(InputMask.SELECT, cx - 6f - 72f, modY, 72f, 36f, OverlayShape.RECT, "Select"),
                    button(InputMask.START, cx + 6f, modY, 72f, 36f, OverlayShape.RECT, "Start"),
                    item(OverlayControl.Dpad, lx, b - 148f, 132f, 132f, OverlayShape.CROSS, ""),
                ) + diamond(Box(faceX, b - 156f, 148f, 148f), 48f),
                reservedBottom = 200f,
            )
        }

        private fun pearLandscape(w: Float, h: Float, safe: Insets): OverlayLayout {
            val lx = SymmetricInsets.horizontal(safe.leading, safe.trailing, 12f)
            val rx = w - lx
            val barY = h - maxOf(safe.bottom, 8f) - 36f - 6f
            // This bar has no FastForward: Pause and Select take its left end and Start its right.
            return OverlayLayout(
                listOf(
                    button(InputMask.L, lx, 14f, 120f, 40f, OverlayShape.SHOULDER_LEFT, "L"),
                    button(InputMask.R, rx - 120f, 14f, 120f, 40f, OverlayShape.SHOULDER_RIGHT, "R"),
                    item(OverlayControl.Dpad, lx, 120f, 132f, 132f, OverlayShape.CROSS, ""),
                    item(OverlayControl.Pause, lx, barY, 44f, 36f, OverlayShape.RECT, "Pause"),
                    button(InputMask.SELECT, lx + 44f + 8f, barY, 64f, 36f, OverlayShape.RECT, "Select"),
                    button(InputMask.START, rx - 64f, barY, 64f, 36f, OverlayShape.RECT, "Start"),
                ) + diamond(Box(rx - 148f, 108f, 148f, 148f), 48f),
                reservedBottom = 0f,
            )
        }

        /** The X/A/B/Y face diamond (top, right, bottom, left) inside `box`, labelled in that order. */
        private fun diamond(
            box: Box,
            d: Float,
            labels: List<String> = listOf("X", "A", "B", "Y"),
        ): List<OverlayItem> {
            // Each button is centred on one side of the box and touches that edge. With a 184pt
            // box and 60pt buttons, opposite buttons are 64pt apart.
            val x = box.midX - d / 2f
            val y = box.midY - d / 2f
            // labels is read by index in top, right, bottom, left order. It needs at least four
            // entries, or the lookup throws.
            return listOf(
                button(InputMask.X, x, box.minY, d, d, OverlayShape.CIRCLE, labels[0]),
                button(InputMask.A, box.maxX - d, y, d, d, OverlayShape.CIRCLE, labels[1]),
                button(InputMask.B, x, box.maxY - d, d, d, OverlayShape.CIRCLE, labels[2]),
                button(InputMask.Y, box.minX, y, d, d, OverlayShape.CIRCLE, labels[3]),
            )
        }

        private fun nesLandscape(w: Float, h: Float, safe: Insets): OverlayLayout {
            val lx = SymmetricInsets.horizontal(safe.leading, safe.trailing, 12f)
            val rx = w - lx
            val barY = h - maxOf(safe.bottom, 8f) - 36f - 6f
            // A sits 20pt higher than B (140 against 160), as in kiwiLandscape's two-button form.
            val aBox = Box(rx - 72f, 140f, 72f, 72f)
            val bBox = Box(aBox.minX - 12f - 72f, 160f, 72f, 72f)
            // Rewind, 72pt wide, takes the slot beside Pause that several other landscape layouts
            // give to FF. Each Turbo key sits 6pt below its button.
            return OverlayLayout(
                listOf(
                    item(OverlayControl.Pause, lx, 14f, 44f, 36f, OverlayShape.RECT, "Pause"),
                    item(OverlayControl.Rewind, 44f + lx + 8f, 14f, 72f, 36f, OverlayShape.RECT, "Rewind"),
                    item(OverlayControl.Dpad, lx, 112f, 150f, 150f, OverlayShape.CROSS, ""),
                    OverlayItem(OverlayControl.Button(InputMask.B), bBox, OverlayShape.CIRCLE, "B"),
                    OverlayItem(OverlayControl.Button(InputMask.A), aBox, OverlayShape.CIRCLE, "A"),
                    item(OverlayControl.Turbo(InputMask.B), bBox.minX, bBox.maxY + 6f, 72f, 28f, OverlayShape.RECT, "Turbo"),
                    item(OverlayControl.Turbo(InputMask.A), aBox.minX, aBox.maxY + 6f, 72f, 28f, OverlayShape.RECT, "Turbo"),
                    button(InputMask.SELECT, lx, barY, 64f, 36f, OverlayShape.RECT, "Select"),
                    button(InputMask.START, rx - 64f, barY, 64f, 36f, OverlayShape.RECT, "Start"),
                ),
                reservedBottom = 0f,
            )
        }
    }
}
