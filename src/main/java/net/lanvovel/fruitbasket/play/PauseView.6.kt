package net.lanvovel.fruitbasket.play

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.lanvovel.fruitbasket.core.ConsoleSwitch
import net.lanvovel.fruitbasket.emulation.PlaySession
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.TypeScale
import net.lanvovel.fruitbasket.ui.SecondaryButton
import net.lanvovel.fruitbasket.ui.TokenText
import net.lanvovel.fruitbasket.ui.tag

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
    // The flag is cleared before the swap, so it ends up false even if swapDisc throws.
    setDiscFlag(flag, false)
    session.swapDisc(index)
    // Runs only after swapDisc returns without throwing.
    invoke()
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
            // One button per ConsoleSwitch entry, in declaration order.
            ConsoleSwitch.entries.forEach { sw ->
                val held = sw in session.consoleSwitches
                // Whether a switch is held is read once per composition and drives both the on/off
                // label and the last argument. Weight 1f gives each button an equal share of the
                // row.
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
    Row(modifier = Modifier.fillMaxWidth().tag("pause.cartridge"), verticalAlignment = Alignment.CenterVertically) {
        // The weighted label takes the leftover width, which pushes the cartridge line to the
        // row's end.
        TokenText("Cartridge", TypeScale.eyebrow, Ink.shelfMuted, modifier = Modifier.weight(1f))
        TokenText(session.cartridgeLine, TypeScale.dataS, Ink.shelfInk)
    }
}
