package net.lanvovel.fruitbasket.play

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.emulation.PlaySession
import net.lanvovel.fruitbasket.ui.PrimaryButton
import net.lanvovel.fruitbasket.ui.tag

/**
 * Picks the taller sheet when any extra row may show: a palette, one of the listed fruits, or more
 * than one disc. Any match gives 600, otherwise 520.
 */
fun pauseSheetHeight(session: PlaySession): Float {
    val extra = session.paletteApplies || session.fruit == Fruit.MULBERRY ||
        session.fruit == Fruit.PEAR || session.fruit == Fruit.COCONUT ||
        session.fruit == Fruit.KIWI || session.fruit == Fruit.CHERRY || session.discs.size > 1
    return if (extra) 600f else 520f
}

/**
 * The pause screen's content. landscape ⇒ a two-pane body (menu left, content right);
 * otherwise a single-column layout.
 */
@Composable
fun PauseView(
    session: PlaySession,
    landscape: Boolean,
    resume: () -> Unit,
    quit: () -> Unit,
    showControls: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Held above the layout branch so both layouts share it: Actions can set it, and SlotGrid and
    // tap read it while choosing a slot.
    val picking = remember { mutableStateOf(false) }
    // Starts true, so the palette row opens expanded; the choice persists while this view stays
    // composed.
    val paletteShown = remember { mutableStateOf(true) }

    if (landscape) {
        // Wide sheet: left menu column, right content column, both top-aligned.
        Row(
            modifier = modifier.verticalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.width(176.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Title(session.fruit)
                PrimaryButton("Resume", resume, Modifier.tag("pause.resume"), height = 48f, fullWidth = true)
                // Capture size is 44 here against 48 in portrait, to suit the narrower menu
                // column.
                Actions(session, resume, showControls, picking, captureSize = 44f)
            }
            // Weight 1 gives this column all width left after the 176 dp menu and the 18 dp gap.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Two columns fit the right pane, while portrait uses four.
                SlotGrid(
                    session = session,
                    columns = 2,
                    picking = picking.value,
                    onTap = { r -> tap(session, resume, picking, r) },
                )
                if (session.fruit == Fruit.CHERRY) {
                    StatesRestoreSaveLine()
                }
                if (session.paletteApplies) {
                    PaletteRow(session, swatch = 16f, expanded = paletteShown.value, onExpand = { paletteShown.value = it })
                }
                ScreenControl(session, height = 36f)
                if (session.aspectApplies) AspectControl(session, swatch = 36f)
                if (session.screens.size > 1) ScreensControl(session, swatch = 36f)
                if (session.discs.size > 1) DiscControl(session, swatch = 36f, resume = resume)
                if (session.fruit == Fruit.COCONUT) ConsoleRow(session, swatch = 36f)
                if (session.fruit == Fruit.MULBERRY) CartridgeRow(session)
                // Footer comes last in both layouts, below every optional control.
                Footer(session, quit)
            }
        }
        // Ends here so the portrait column below is never composed alongside the two panes.
        return
    }

    // Portrait: one scrolling column with a 4-wide slot grid.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Title(session.fruit)
        PrimaryButton("Resume", resume, Modifier.tag("pause.resume"), fullWidth = true)
        Actions(session, resume, showControls, picking, captureSize = 48f)
        SlotGrid(
            session = session,
            columns = 4,
            picking = picking.value,
            onTap = { r -> tap(session, resume, picking, r) },
        )
        if (session.fruit == Fruit.CHERRY) {
            StatesRestoreSaveLine()
        }
        if (session.paletteApplies) {
            PaletteRow(session, swatch = 22f, expanded = paletteShown.value, onExpand = { paletteShown.value = it })
        }
        ScreenControl(session, height = 40f)
        if (session.aspectApplies) AspectControl(session, swatch = 40f)
        if (session.screens.size > 1) ScreensControl(session, swatch = 40f)
        if (session.discs.size > 1) DiscControl(session, swatch = 40f, resume = resume)
        if (session.fruit == Fruit.COCONUT) ConsoleRow(session, swatch = 40f)
        if (session.fruit == Fruit.MULBERRY) CartridgeRow(session)
        Footer(session, quit)
    }
}
