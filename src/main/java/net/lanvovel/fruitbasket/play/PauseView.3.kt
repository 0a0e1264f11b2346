package net.lanvovel.fruitbasket.play

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import net.lanvovel.fruitbasket.emulation.PlaySession
import net.lanvovel.fruitbasket.launcher.slotTime
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.TypeScale
import net.lanvovel.fruitbasket.ui.SecondaryButton
import net.lanvovel.fruitbasket.ui.StateSlotTile
import net.lanvovel.fruitbasket.ui.TokenText
import net.lanvovel.fruitbasket.ui.getSlotAspect
import net.lanvovel.fruitbasket.ui.rememberPng
import net.lanvovel.fruitbasket.ui.tag

@Composable
private fun controlsButton(onClick: () -> Unit, size: Float, modifier: Modifier) =
    SecondaryButton("Controls…", onClick, modifier.tag("pause.controls"), size, true, true)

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
    // Slots are always 1 to 4, split into rows of `columns` tiles. With 3 columns the rows are [1,
    // 2, 3] and [4], so a short last row's tiles stretch wider. `chunked` throws unless `columns`
    // is at least 1.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        (1..4).chunked(columns).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                row.forEach { i ->
                    val info = session.slotInfo(i)
                    // Equal weights split each row's width evenly between its tiles.
                    Box(Modifier.weight(1f)) {
                        StateSlotTile(
                            index = i,
                            aspect = getSlotAspect(session.game),
                            thumbnail = info?.thumbnail.rememberPng(info?.savedAt),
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
                        // All tiles share one pending slot, so at most one Delete menu is open at
                        // a time.
                        val pending = pendingSlot.value
                        // Each tile has its own menu, placed inside the tile's Box so it opens by
                        // that tile. Only the menu whose index matches the pending slot expands.
                        DropdownMenu(
                            expanded = pending == i,
                            onDismissRequest = { pendingSlot.value = null },
                            containerColor = Ink.shelf,
                        ) {
                            DropdownMenuItem(
                                text = { TokenText("Delete state $i", TypeScale.ui, Ink.shelfSeed) },
                                onClick = remember(session, i) {
                                    { deleteSlot(session, i, pendingSlot); Unit }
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
 * The slot is deleted first and the menu closed second. If the delete throws, the confirmation
 * stays open.
 */
private fun deleteSlot(session: PlaySession, i: Int, pendingSlot: MutableState<Int?>) {
    session.deleteSlot(i)
    pendingSlot.value = null
}
