package net.lanvovel.fruitbasket.play

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.emulation.PlaySession
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.TypeScale
import net.lanvovel.fruitbasket.ui.LinkButton
import net.lanvovel.fruitbasket.ui.TokenText
import net.lanvovel.fruitbasket.ui.tag

/**
 * The footer row: the quit link on the left, the save status on the right.
 */
@Composable
private fun Footer(session: PlaySession, onQuit: () -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LinkButton("Quit to library", onQuit, Modifier.tag("pause.quit"), filled = true)
        // The weight gives this Box all the width the quit link leaves, so CenterEnd pins the save
        // line to the row's right edge. The Box stays even when empty.
        Box(
            Modifier.weight(1f).tag("pause.saveLine"),
            contentAlignment = Alignment.CenterEnd,
        ) {
            // Mulberry sessions without a battery save show no save line.
            if (session.hasBatterySave || session.fruit != Fruit.MULBERRY) {
                // Through this call, only non-Mulberry sessions can show "no battery save".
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
    val text = when (session.fruit) {
        Fruit.KUMQUAT -> "saves on the memory stick"
        // A recorded last-written extension wins, so "srm" shows ".srm written". Without one, a
        // battery save falls back to ".sav".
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
