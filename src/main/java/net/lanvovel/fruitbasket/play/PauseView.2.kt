package net.lanvovel.fruitbasket.play

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.emulation.PlaySession
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.TypeScaleExtra
import net.lanvovel.fruitbasket.ui.TokenText

/**
 * Tap a slot: select it; while [state] is set, an occupied slot clears [state],
 * is loaded and [onLoaded] runs. Otherwise the tap only selects.
 */
private fun tap(
  session: PlaySession,
  onLoaded: () -> Unit,
  state: MutableState<Boolean>,
  slot: Int,
) {
  // Selection always moves, even when the slot is empty or the flag is off.
  session.selectedSlot = slot
  if (state.value && session.slotInfo(slot) != null) {
    // The flag is cleared before loading, so it already reads false when onLoaded runs.
    state.value = false
    session.loadState(slot)
    onLoaded()
  }
}


@Composable
private fun Actions(
  session: PlaySession,
  onFirst: () -> Unit,
  onSecond: () -> Unit,
  state: MutableState<Boolean>,
  height: Float,
) {
  val paused = state.value
  // Remembered once with no keys; the lambda reads state.value when called, so it never captures a
  // stale value.
  ActionButtons(session, height, paused,
    remember { { state.value = !state.value } }, onFirst, onSecond)
}


@Composable
private fun Title(fruit: Fruit) {
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
    TokenText(fruit.title.uppercase(), TypeScaleExtra.pause, Ink.shelfInk)
    TokenText("No.${fruit.number}", TypeScaleExtra.pause, Ink.shelfSeed)
  }
}
