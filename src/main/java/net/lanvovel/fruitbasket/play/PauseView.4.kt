package net.lanvovel.fruitbasket.play

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import net.lanvovel.fruitbasket.core.DmgPalette
import net.lanvovel.fruitbasket.emulation.PlaySession
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.TypeScale
import net.lanvovel.fruitbasket.ui.PaletteSwatch
import net.lanvovel.fruitbasket.ui.TokenText
import net.lanvovel.fruitbasket.ui.ToggleRow
import net.lanvovel.fruitbasket.ui.tag

/**
 * Slots are zero-based internally, so index 0 shows as "Slot 1".
 */
private fun slotLabel(i: Int): String = "Slot ${i + 1}"

/**
 * A null value means the slot has nothing saved and shows "Empty".
 */
private fun slotStatus(loaded: Long?): String =
    loaded?.let { "Saved ${relativeString(it)}" } ?: "Empty"

@Composable
private fun StatesRestoreSaveLine() {
    TokenText(
        text = "Loading a state also restores the game's save from that moment.",
        style = TypeScale.dataS, color = Ink.shelfMuted,
        modifier = Modifier.tag("pause.statesRestoreSave"),
    )
}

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
            // One equal-weight tile per DmgPalette entry, so each added entry narrows every tile;
            // only the entry equal to session.palette draws as selected.
            for (p in DmgPalette.entries) {
                val selected = session.palette == p
                // Border comes before clickable and padding, so the outline wraps the whole tile
                // and the tap target includes the 6dp padding. A tap passes the everyGame value
                // current at that moment to choosePalette.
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
        // The toggle holds no state of its own: checked reflects the caller's everyGame, and
        // changes go back through onEveryGameChange.
        ToggleRow(
            title = "Use for every Game Boy game",
            checked = everyGame,
            onCheckedChange = onEveryGameChange,
            tag = Modifier.tag("pause.palette.everyGame"),
            enabled = true,
        )
    }
}
