package net.lanvovel.fruitbasket.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.TypeScale
import net.lanvovel.fruitbasket.ui.GlyphIcon
import net.lanvovel.fruitbasket.ui.Glyph
import net.lanvovel.fruitbasket.ui.PixelImage
import net.lanvovel.fruitbasket.ui.TokenText
import net.lanvovel.fruitbasket.ui.ToggleRow
import net.lanvovel.fruitbasket.ui.iconRes
import net.lanvovel.fruitbasket.ui.tag

private fun basketQuery(state: MutableState<String>) = state.value

private fun basketQueryAlt(state: MutableState<String>) = state.value

// A blank query (after trimming spaces and dots) matches everything.
private fun matches(state: MutableState<String>, vararg hay: String): Boolean {
    // Spaces are trimmed before dots, so "  . " becomes "" and matches everything, while ". a ."
    // keeps its inner spaces as " a ".
    val q = fold(basketQuery(state).trim().trim('.'))
    if (q.isEmpty()) return true
    // The query and every candidate string pass through the same fold, so both sides compare in
    // one form. With a non-blank query and no candidates, this returns false.
    return hay.any { fold(it).contains(q) }
}

@Composable
private fun BuiltInCard(fruit: Fruit, games: Int, shown: Boolean, onShown: (Boolean) -> Unit, open: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Ink.card)
            .border(1.dp, Ink.rule)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Only this row opens the fruit, so taps on the toggle below never trigger open. Tags
        // carry the fruit id to keep them distinct per card.
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable(role = Role.Button, onClick = open)
                .tag("basket.fruit." + fruit.id),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            PixelImage(fruit.iconRes, Modifier.size(56.dp))
            // The weight lets the text take the leftover width, which pins the count and chevron
            // to the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                TokenText("No. ${fruit.number}  ${fruit.consoles}", TypeScale.cardNumber, Ink.seed)
                TokenText(fruit.title, TypeScale.nameM, Ink.ink)
                TokenText("built in \u00b7 core ${fruit.coreVersion}", TypeScale.dataS, Ink.muted)
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                TokenText(games.toString(), TypeScale.nameM, Ink.ink)
                // Only exactly 1 is singular, so 0 reads "0 games".
                TokenText(if (games == 1) "game" else "games", TypeScale.fieldLabel, Ink.muted)
            }
            GlyphIcon(Glyph.CHEVRON, Ink.muted, size = 14.dp)
        }
        ToggleRow(
            label = "Show in Library", value = shown, onChange = onShown,
            modifier = Modifier.tag("basket.show." + fruit.id),
        )
    }
}
