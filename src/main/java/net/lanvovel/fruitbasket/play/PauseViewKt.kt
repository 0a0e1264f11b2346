/*
 * Builds the pause screen's Controls panel and the modifier that sizes and decorates the landscape
 * side panel. ControlsSettings reads the turbo set and fruit from the PlaySession and the touch
 * settings from Prefs. It writes changes straight back through session.toggleTurbo and the prefs
 * setters, so the panel keeps no state of its own and shows whatever the next recomposition reads.
 * The panel modifier works alone: its width and its end padding both come from the same clearance,
 * so the content stays clear of the trailing inset.
 */
package net.lanvovel.fruitbasket.play

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.core.InputMask
import net.lanvovel.fruitbasket.emulation.PlaySession
import net.lanvovel.fruitbasket.storage.Prefs
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.TypeScale
import net.lanvovel.fruitbasket.ui.TokenText
import net.lanvovel.fruitbasket.ui.ToggleRow
import net.lanvovel.fruitbasket.ui.tag

/// The Controls section of pause: Turbo per-button toggles (Crabapple only)
/// and touch-control opacity/haptics (shown when prefs are given).
@Composable
fun ControlsSettings(session: PlaySession, prefs: Prefs?, modifier: Modifier = Modifier) {
    // Reading the version ties this panel's recomposition to prefs changes.
    prefs?.version
    // The scroll is applied before the padding, so the horizontal padding sits inside the
    // scrolling content.
    Column(
        modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TokenText("Controls", TypeScale.titleM, Ink.shelfInk)
        if (session.fruit == Fruit.CRABAPPLE) {
            TokenText("Turbo", TypeScale.eyebrow, Ink.shelfMuted)
            // Each mask is paired with its label, and the label also forms the test tag, for
            // example "controls.turbo.Turbo A".
            for ((mask, label) in listOf(InputMask.A to "Turbo A", InputMask.B to "Turbo B")) {
                // onChange ignores the Boolean it receives and just flips the mask, so the checked
                // state comes only from session.turbo. Keying remember on session and mask keeps
                // the same lambda across recompositions.
                ToggleRow(
                    label = label,
                    value = session.turbo.contains(mask),
                    onChange = remember(session, mask) { { _: Boolean -> session.toggleTurbo(mask) } },
                    modifier = Modifier.tag("controls.turbo.$label"),
                    onShelf = true,
                )
            }
        }
        if (prefs != null) {
            TokenText("Touch controls", TypeScale.eyebrow, Ink.shelfMuted)
            Row(Modifier.heightIn(min = 46.dp), verticalAlignment = Alignment.CenterVertically) {
                TokenText("Opacity", TypeScale.ui, Ink.shelfInk, Modifier.weight(1f))
                // Each drag value is written straight into prefs, and the 0.3 to 1 range keeps the
                // controls at 30% opacity or more.
                Slider(
                    value = prefs.controlOpacity,
                    onValueChange = remember(prefs) { { v: Float -> prefs.controlOpacity = v } },
                    valueRange = 0.3f..1f,
                    modifier = Modifier.weight(1f).tag("controls.opacity"),
                    colors = SliderDefaults.colors(
                        thumbColor = Ink.shelfInk,
                        activeTrackColor = Ink.shelfInk,
                        inactiveTrackColor = Ink.shelfRule,
                    ),
                )
            }
            // The arguments are positional: label, value, onChange, modifier, and true for
            // onShelf.
            ToggleRow(
                "Haptics", prefs.controlHaptics,
                remember(prefs) { { v: Boolean -> prefs.controlHaptics = v } },
                Modifier.tag("controls.haptics"),
                true,
            )
        }
        Spacer(Modifier.height(8.dp))
    }
}

/// The landscape side panel: a 460-wide column plus the trailing clearance
/// (the inset, at least 20, plus 24), less 44. Backed by `Ink.shelf`, with a
/// 2dp `Ink.shelfInk` splitter drawn along its leading edge.
fun Modifier.landscapePausePanel(trailingInset: Float): Modifier {
    // With an inset of 0, the clamp gives 20, plus 24 is 44, which cancels the minus 44 for a
    // width of 460. With an inset of 34, the width is 460 + 58 - 44 = 474, so the panel grows only
    // by how far the inset exceeds 20.
    val panelWidth = 460f + (trailingInset.coerceAtLeast(20f) + 24f) - 44f
    return this
        .width(panelWidth.dp)
        .fillMaxHeight()
        .background(Ink.shelf)
        .drawBehind {
            // The background is earlier in the chain, so this 2dp rect paints over the shelf
            // colour. The padding comes after it, so the splitter sits at the panel's true leading
            // edge rather than inside the padding.
            drawRect(
                color = Ink.shelfInk,
                size = Size(2.dp.toPx(), size.height),
            )
        }
        .padding(
            start = 20.dp,
            top = 16.dp,
            end = (trailingInset.coerceAtLeast(20f) + 24f).dp,
            bottom = 16.dp,
        )
}
