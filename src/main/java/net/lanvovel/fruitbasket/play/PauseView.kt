/*
 * Builds the pause sheet shown over a running PlaySession in Compose, and estimates how tall that
 * sheet needs to be. PauseView chooses between a two-pane landscape layout and a single scrolling
 * portrait column. Both layouts stack the same pieces: the title, Resume, the action buttons and a
 * four-slot state grid. Below those come per-session controls, each shown only when the session's
 * flags, fruit, or screen and disc counts call for it, and then the footer. PauseView owns the
 * picking flag that the Load button and the slot grid share: Load toggles it, and tapping a filled
 * slot while it is set clears it, loads that state and resumes. Most controls write straight to
 * the session, and the sheet reads those values back on the next recomposition.
 */
package net.lanvovel.fruitbasket.play

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.time.Instant
import net.lanvovel.fruitbasket.core.ConsoleSwitch
import net.lanvovel.fruitbasket.core.DmgPalette
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.core.PixelAspect
import net.lanvovel.fruitbasket.emulation.PlaySession
import net.lanvovel.fruitbasket.launcher.slotTime
import net.lanvovel.fruitbasket.library.RelativeDay
import net.lanvovel.fruitbasket.render.ScaleMode
import net.lanvovel.fruitbasket.render.ScreenArrangement
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.TypeScale
import net.lanvovel.fruitbasket.theme.TypeScaleExtra
import net.lanvovel.fruitbasket.ui.LinkButton
import net.lanvovel.fruitbasket.ui.PaletteSwatch
import net.lanvovel.fruitbasket.ui.PrimaryButton
import net.lanvovel.fruitbasket.ui.SecondaryButton
import net.lanvovel.fruitbasket.ui.SegmentedControl
import net.lanvovel.fruitbasket.ui.StateSlotTile
import net.lanvovel.fruitbasket.ui.ToggleRow
import net.lanvovel.fruitbasket.ui.TokenText
import net.lanvovel.fruitbasket.ui.getSlotAspect
import net.lanvovel.fruitbasket.ui.rememberPng
import net.lanvovel.fruitbasket.ui.tag

/**
 * Returns 600 when any optional row or note could appear and 520 otherwise; for example, a session
 * with two discs gets 600 even if nothing else applies.
 */
fun pauseSheetHeight(session: PlaySession): Float {
    // The check covers the palette flag, more than one disc, and the MULBERRY, PEAR, COCONUT, KIWI
    // and CHERRY fruits. CHERRY adds the restore note, COCONUT the console row and MULBERRY the
    // cartridge row.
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
    // Declared before the landscape branch, so both layouts share one flag. While it is true, the
    // Load button shows "Pick a state" and a tap on a filled slot loads that slot instead of only
    // selecting it.
    val picking = remember { mutableStateOf(false) }
    // Starts true, so a palette picked here goes to every Game Boy game until the toggle is turned
    // off; the choice persists while this view stays composed.
    val paletteShown = remember { mutableStateOf(true) }

    // The landscape layout is emitted here and then returns early, so the portrait column below is
    // never composed alongside it.
    if (landscape) {
        // Wide sheet: left menu column, right content column, both top-aligned.
        Row(
            modifier = modifier.verticalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The menu column has a fixed width of 176 dp, so the Title, Resume and action buttons
            // wrap or shrink within that width rather than growing.
            Column(
                modifier = Modifier.width(176.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Title(session.fruit)
                PrimaryButton("Resume", resume, Modifier.tag("pause.resume"), minHeightDp = 48f, fullWidth = true)
                // Button height is 44 here against 48 in portrait, to suit the narrower menu
                // column.
                Actions(session, resume, showControls, picking, buttonHeight = 44f)
            }
            // weight(1f) gives this column all the width left over after the 176 dp menu and the
            // 18 dp gap.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // With two columns, slots 1..4 are chunked into the rows [1, 2] and [3, 4].
                SlotGrid(
                    session = session,
                    columns = 2,
                    picking = picking.value,
                    tap = { r -> tap(session, resume, picking, r) },
                )
                // Only CHERRY sessions get the note that loading a state also restores the game's
                // save.
                if (session.fruit == Fruit.CHERRY) {
                    StatesRestoreSaveLine()
                }
                if (session.paletteApplies) {
                    // The swatches are 16 dp tall here against 22 dp in portrait, and the "every
                    // game" flag is read from and written back to PauseView's remembered state.
                    PaletteRow(session, swatchHeight = 16f, everyGame = paletteShown.value, onEveryGameChange = { paletteShown.value = it })
                }
                // Segmented rows use a 36 dp minimum height in landscape against 40 dp in
                // portrait.
                ScreenControl(session, height = 36f)
                if (session.aspectApplies) AspectControl(session, height = 36f)
                if (session.screens.size > 1) ScreensControl(session, height = 36f)
                // The disc control appears only when the session has at least two discs, and it
                // receives resume so that choosing a disc can hand control back to the game.
                if (session.discs.size > 1) DiscControl(session, height = 36f, resume = resume)
                if (session.fruit == Fruit.COCONUT) ConsoleRow(session, height = 36f)
                if (session.fruit == Fruit.MULBERRY) CartridgeRow(session)
                Footer(session, quit)
            }
        }
        return
    }

    // Portrait: one scrolling column with a 4-wide slot grid.
    Column(
        modifier = modifier
            .background(Ink.shelf)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Title(session.fruit)
        PrimaryButton("Resume", resume, Modifier.tag("pause.resume"), fullWidth = true)
        Actions(session, resume, showControls, picking, buttonHeight = 48f)
        // With four columns, (1..4).chunked(4) yields the single row [1, 2, 3, 4].
        SlotGrid(
            session = session,
            columns = 4,
            picking = picking.value,
            tap = { r -> tap(session, resume, picking, r) },
        )
        if (session.fruit == Fruit.CHERRY) {
            StatesRestoreSaveLine()
        }
        if (session.paletteApplies) {
            PaletteRow(session, swatchHeight = 22f, everyGame = paletteShown.value, onEveryGameChange = { paletteShown.value = it })
        }
        ScreenControl(session, height = 40f)
        if (session.aspectApplies) AspectControl(session, height = 40f)
        if (session.screens.size > 1) ScreensControl(session, height = 40f)
        if (session.discs.size > 1) DiscControl(session, height = 40f, resume = resume)
        if (session.fruit == Fruit.COCONUT) ConsoleRow(session, height = 40f)
        if (session.fruit == Fruit.MULBERRY) CartridgeRow(session)
        Footer(session, quit)
    }
}

/**
 * Tap a slot: select it; while [picking] is set, an occupied slot clears [picking],
 * is loaded and [onLoaded] runs. Otherwise the tap only selects.
 */
private fun tap(
  session: PlaySession,
  onLoaded: () -> Unit,
  picking: MutableState<Boolean>,
  slot: Int,
) {
  // Selection is set before the picking check, so every tap moves the Save target. For example,
  // with picking true and slot 3 empty, selectedSlot becomes 3, picking stays true and nothing is
  // loaded.
  session.selectedSlot = slot
  if (picking.value && session.slotInfo(slot) != null) {
    // Picking is cleared before the load and before onLoaded runs, so the grid is no longer armed
    // if the sheet is shown again.
    picking.value = false
    session.loadState(slot)
    onLoaded()
  }
}


/**
 * Turns the shared MutableState into a plain value plus a toggle callback, so ActionButtons does
 * not need to hold the state object itself.
 */
@Composable
private fun Actions(
  session: PlaySession,
  resume: () -> Unit,
  showControls: () -> Unit,
  picking: MutableState<Boolean>,
  buttonHeight: Float,
) {
  // Remembered once with no keys; the lambda reads picking.value when called, so it never captures
  // a stale value.
  ActionButtons(session, buttonHeight, picking.value,
    remember { { picking.value = !picking.value } }, resume, showControls)
}

/**
 * The pause menu's actions: save a state to the selected slot (then resume, so the saved toast
 * shows over the game), load one ([picking] arms the slot grid), the speed toggle and the
 * controls sheet. [height] is every button's height.
 */
@Composable
private fun ActionButtons(
    session: PlaySession,
    height: Float,
    picking: Boolean,
    togglePicking: () -> Unit,
    resume: () -> Unit,
    showControls: () -> Unit,
) {
    // Lays out two rows of two buttons, and weight(1f) gives each button in a row an equal share
    // of the width.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The label follows the selected slot, for example "Save to 2". The click saves into
            // that slot and then calls resume.
            SecondaryButton(
                "Save to ${session.selectedSlot}",
                { session.saveState(session.selectedSlot); resume() },
                Modifier.weight(1f).tag("pause.save"), height, true, true,
            )
            // The current picking value is passed as the button's last argument, and the label
            // switches to "Pick a state" while the grid is armed.
            SecondaryButton(
                if (picking) "Pick a state" else "Load…", togglePicking,
                Modifier.weight(1f).tag("pause.load"), height, true, true, picking,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // ToggleFastForward(session) builds the click handler once per session, and that
            // handler is reused across recompositions. The button's last argument reflects
            // session.fastForward.
            SecondaryButton(
                "Fast forward", remember(session) { ToggleFastForward(session) },
                Modifier.weight(1f).tag("pause.fastForward"), height, true, true, session.fastForward,
            )
            controlsButton(showControls, height, Modifier.weight(1f))
        }
    }
}

/** When a state was saved, as a day: "today", "yesterday" or the date. */
private fun relativeString(millis: Long): String = RelativeDay.string(Instant.ofEpochMilli(millis))


/**
 * Shows the fruit's title in upper case, followed by its number in the seed colour; for example, a
 * title "Cherry" with number 7 renders as "CHERRY" and "No.7".
 */
@Composable
private fun Title(fruit: Fruit) {
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
    TokenText(fruit.title.uppercase(), TypeScaleExtra.pause, Ink.shelfInk)
    TokenText("No.${fruit.number}", TypeScaleExtra.pause, Ink.shelfSeed)
  }
}

/**
 * Written in lower camel case, but it is still a composable; it returns the SecondaryButton tagged
 * "pause.controls" at the given height.
 */
@Composable
private fun controlsButton(onClick: () -> Unit, size: Float, modifier: Modifier) =
    SecondaryButton("Controls…", onClick, modifier.tag("pause.controls"), size, true, true)

/**
 * The grid always holds the fixed slots 1..4. Each tile shows the slot's thumbnail and save time,
 * a tap goes to the tap callback, and a long press on a filled slot opens that slot's Delete menu.
 */
@Composable
private fun SlotGrid(
    session: PlaySession,
    columns: Int,
    picking: Boolean,
    /** Click a tile: load it (picking, filled) or pick it (filling an empty slot). */
    tap: (Int) -> Unit,
) {
    /** Long-pressed slot awaiting a Delete confirmation, or null. */
    val pendingSlot = remember { mutableStateOf<Int?>(null) }
    // Slot numbers are split into rows of the given column count. Each tile sits in a Box with
    // weight(1f), so the tiles in a row share its width equally.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        (1..4).chunked(columns).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                row.forEach { i ->
                    val info = session.slotInfo(i)
                    Box(Modifier.weight(1f)) {
                        // When the slot is empty, info is null, so the thumbnail and savedAt are
                        // null too. Keying rememberPng on savedAt lets the thumbnail refresh after
                        // a save overwrites the slot.
                        StateSlotTile(
                            index = i,
                            aspect = getSlotAspect(session.game),
                            thumbnail = rememberPng(info?.thumbnail, info?.savedAt),
                            savedAt = info?.let { slotTime(it.savedAt) },
                            isSelected = i == session.selectedSlot,
                            // Long-pressing only a filled slot arms a delete confirm —
                            // there is nothing to delete in an empty one.
                            modifier = Modifier
                                .combinedClickable(
                                    onClickLabel = if (picking && info != null) "Load this state" else "Use this slot",
                                    role = Role.Button,
                                    onLongClick = remember(info, i) { { if (info != null) pendingSlot.value = i } },
                                    onClick = { tap(i) },
                                ).tag("pause.slot.$i"),
                        )
                        // Each slot has its own menu, but a menu is expanded only when pendingSlot
                        // equals that slot, so at most one Delete menu is open at a time.
                        val pending = pendingSlot.value
                        DropdownMenu(
                            expanded = pending == i,
                            onDismissRequest = { pendingSlot.value = null },
                            containerColor = Ink.shelf,
                        ) {
                            // The click deletes the slot and then resets pendingSlot to null,
                            // which collapses the menu; dismissing the menu without choosing also
                            // clears pendingSlot.
                            DropdownMenuItem(
                                text = { TokenText("Delete state $i", TypeScale.ui, Ink.shelfSeed) },
                                onClick = remember(session, i) {
                                    { deleteSlot(session, i, pendingSlot) }
                                },
                                modifier = Modifier.tag("pause.delete.$i"),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The session deletes the slot first, and only then is the pending marker cleared, so the menu
 * closes after the delete call has returned.
 */
private fun deleteSlot(session: PlaySession, i: Int, pendingSlot: MutableState<Int?>) {
    session.deleteSlot(i)
    pendingSlot.value = null
}

private fun slotLabel(i: Int): String = "Slot ${i + 1}"

/**
 * Returns "Empty" when no time is given; otherwise it returns "Saved " followed by the relative
 * day, for example "Saved yesterday".
 */
private fun slotStatus(loaded: Long?): String =
    loaded?.let { "Saved ${relativeString(it)}" } ?: "Empty"

@Composable
private fun StatesRestoreSaveLine() {
    // A fixed explanatory note, drawn in the muted data style.
    TokenText(
        text = "Loading a state also restores the game's save from that moment.",
        style = TypeScale.dataS, color = Ink.shelfMuted,
        modifier = Modifier.tag("pause.statesRestoreSave"),
    )
}

/**
 * Shows one selectable tile per DmgPalette entry plus the "every game" toggle. A tile click calls
 * choosePalette with the toggle's value at that moment.
 */
@Composable
private fun PaletteRow(
    session: PlaySession,
    swatchHeight: Float,
    everyGame: Boolean,
    onEveryGameChange: (Boolean) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            TokenText(
                "Palette", TypeScale.eyebrow, Ink.shelfMuted,
            )
            TokenText(
                "game boy games only", TypeScale.dataS, Ink.shelfMuted,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Tiles follow the enum's declaration order, and each takes an equal share of the row
            // width.
            for (p in DmgPalette.entries) {
                // The selected tile gets a 2 dp border in the ink colour, while the others get a 1
                // dp rule-coloured border and muted text.
                val selected = session.palette == p
                Column(
                    modifier =
                        Modifier
                            .weight(1f)
                            .border(
                                width = if (selected) 2.dp else 1.dp,
                                color = if (selected) Ink.shelfInk else Ink.shelfRule,
                            )
                            .clickable(
                                role = Role.RadioButton,
                            ) { session.choosePalette(p, everyGame) }
                            .padding(6.dp)
                            .tag("pause.palette.${p.id}"),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    PaletteSwatch(p, modifier = Modifier.fillMaxWidth().height(swatchHeight.dp))
                    TokenText(
                        text = p.title,
                        style = TypeScale.buttonS,
                        color = if (selected) Ink.shelfInk else Ink.shelfMuted,
                        maxLines = 1,
                    )
                }
            }
        }
        // Flipping this toggle only changes the flag held by PauseView; nothing is sent to the
        // session until the next palette tile is pressed.
        ToggleRow(
            label = "Use for every Game Boy game",
            value = everyGame,
            onChange = onEveryGameChange,
            modifier = Modifier.tag("pause.palette.everyGame"),
            onShelf = true,
        )
    }
}

@Composable
private fun ScreenControl(session: PlaySession, height: Float) {
    // The integer option's label includes the current scale when it is positive; a scale of 3
    // gives "Integer · 3×", and 0 gives just "Integer".
    val modes = listOf(
        ScaleMode.INTEGER to if (session.scale > 0) "Integer · ${session.scale}×" else "Integer",
        ScaleMode.FILL to "Fill",
    )
    // The selection handler is remembered per session and assigns session.mode directly.
    SegmentedControl(
        options = modes,
        selected = session.mode,
        onSelect = remember(session) { { session.mode = it } },
        modifier = Modifier.tag("pause.screen"),
        minHeightDp = height,
        true,
    )
}

@Composable
private fun AspectControl(session: PlaySession, height: Float) {
    // Each aspect's label depends on the session's fruit, so the same PixelAspect entry can read
    // differently from one game to another.
    val aspects = PixelAspect.entries.map { it to it.title(session.fruit) }
    SegmentedControl(
        options = aspects,
        selected = session.aspect,
        onSelect = remember(session) { session::chooseAspect },
        modifier = Modifier.tag("pause.aspect"),
        minHeightDp = height,
        true,
    )
}

@Composable
private fun ScreensControl(session: PlaySession, height: Float) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TokenText(
            "Screens in landscape",
            TypeScale.eyebrow,
            Ink.shelfMuted,
        )
        // Offers only the LANDSCAPE_CHOICES arrangements and hands the selection to
        // session.chooseLandscapeScreens.
        SegmentedControl(
            options = ScreenArrangement.LANDSCAPE_CHOICES.map { it to it.title },
            selected = session.landscapeScreens,
            onSelect = remember(session) { session::chooseLandscapeScreens },
            modifier = Modifier.tag("pause.screens"),
            minHeightDp = height,
            true,
        )
    }
}

/**
 * Disc swap control.
 *
 * The **Swap disc…** button toggles a list of the session's discs; the loaded one is marked
 * and cannot be picked again.
 */
@Composable
private fun DiscControl(session: PlaySession, height: Float, resume: () -> Unit) {
    // Tracks whether the disc list is expanded. It is local to this control and remembered without
    // keys, so it persists while the control stays composed.
    val changing = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SecondaryButton(
            label = "Swap disc…",
            onClick = remember { { changing.value = !changing.value } },
            modifier = Modifier.tag("pause.swapDisc"),
            minHeightDp = height,
            true,
            true,
            changing.value,
        )
        if (changing.value) {
            session.discs.forEachIndexed { index, disc ->
                val loaded = index == session.discIndex
                // The loaded disc's label gets the suffix " · in", so "Disc 2" becomes "Disc 2 ·
                // in". The last two arguments are loaded and its negation.
                SecondaryButton(
                    label = if (loaded) "${disc.label} · in" else disc.label,
                    onClick = remember(session, index, resume) {
                        {
                            // The list is collapsed before switchDisc is called, and resume is
                            // passed to switchDisc rather than being called here.
                            changing.value = false
                            session.switchDisc(index, resume)
                        }
                    },
                    modifier = Modifier.tag("pause.disc.$index"),
                    minHeightDp = height,
                    true,
                    true,
                    loaded,
                    !loaded,
                )
            }
        }
    }
}

/** Sets a state flag to the given value. */
private fun setDiscFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Clears [flag], swaps the session to disc [index], then runs [invoke].
 */
private fun swapDiscAndInvoke(
    session: PlaySession,
    index: Int,
    invoke: () -> Unit,
    flag: MutableState<Boolean>,
) {
    // The flag is cleared before the swap, so it ends up false even if switchDisc throws.
    setDiscFlag(flag, false)
    // invoke runs once switchDisc has handed the disc to the loop.
    session.switchDisc(index, invoke)
}

/**
 * The console row: one toggle button per console switch, each showing its on or off label and
 * flipping the switch when pressed.
 */
@Composable
private fun ConsoleRow(session: PlaySession, height: Float) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TokenText("Console", TypeScale.eyebrow, Ink.shelfMuted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Creates one equal-width button per ConsoleSwitch entry. A switch counts as held when
            // it is in session.consoleSwitches, and the button shows the matching on or off label.
            ConsoleSwitch.entries.forEach { sw ->
                val held = sw in session.consoleSwitches
                SecondaryButton(
                    if (held) sw.on else sw.off,
                    { session.flipSwitch(sw) },
                    Modifier.weight(1f).tag("pause.console." + sw.id),
                    height,
                    true,
                    true,
                    held,
                )
            }
        }
    }
}

/** The loaded cartridge line: a "Cartridge" label followed by the session's cartridge line. */
@Composable
private fun CartridgeRow(session: PlaySession) {
    // The label takes weight(1f), which pushes the cartridge line to the right edge of the row.
    Row(modifier = Modifier.fillMaxWidth().tag("pause.cartridge"), verticalAlignment = Alignment.CenterVertically) {
        TokenText("Cartridge", TypeScale.eyebrow, Ink.shelfMuted, modifier = Modifier.weight(1f))
        TokenText(session.cartridgeLine, TypeScale.dataS, Ink.shelfInk)
    }
}

/**
 * The footer row: the quit link on the left, the save status on the right.
 */
@Composable
private fun Footer(session: PlaySession, onQuit: () -> Unit) {
    // The save line's Box takes the remaining width and aligns its content to the end, so the
    // status sits flush right opposite the quit link.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LinkButton("Quit to library", onQuit, Modifier.tag("pause.quit"), filled = true)
        Box(
            Modifier.weight(1f).tag("pause.saveLine"),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // Mulberry sessions without a battery save show no save line.
            if (session.hasBatterySave || session.fruit != Fruit.MULBERRY) {
                // Shown for every fruit except MULBERRY, and for MULBERRY only when the session
                // has a battery save.
                SaveLine(session)
            }
        }
    }
}

/**
 * The save status: kumquats save on the memory stick, starfruit names the
 * file last written, the others report their battery save.
 */
@Composable
private fun SaveLine(session: PlaySession) {
    // KUMQUAT always shows the memory-stick text. STARFRUIT prefers lastWritten, so a value "abc"
    // gives ".abc written"; without one it falls back to ".sav written" or "no battery save".
    // Every other fruit with a battery save shows its saveExtension, as in ".ext written".
    val text = when (session.fruit) {
        Fruit.KUMQUAT -> "saves on the memory stick"
        Fruit.STARFRUIT -> session.lastWritten?.let { ".$it written" }
            ?: if (session.hasBatterySave) ".sav written" else "no battery save"
        else -> if (session.hasBatterySave) {
            ".${session.fruit.saveExtension} written"
        } else {
            "no battery save"
        }
    }
    TokenText(text, TypeScale.dataS, color = Ink.shelfMuted)
}
