package net.lanvovel.fruitbasket.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import net.lanvovel.fruitbasket.theme.Border
import net.lanvovel.fruitbasket.theme.Control
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.Spacing
import net.lanvovel.fruitbasket.theme.TypeScale

/**
 * The main action: [label] on the accent fill, at least [minHeightDp] tall, the full width
 * when [fullWidth].
 */
@Composable
fun PrimaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    minHeightDp: Float = Control.c52,
    fullWidth: Boolean = false,
) {
    Box(
        modifier
            .then(if (fullWidth) Modifier.fillMaxWidth() else Modifier)
            .heightIn(min = minHeightDp.dp)
            .background(Ink.seed)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = Spacing.s20.dp),
        contentAlignment = Alignment.Center,
    ) {
        TokenText(label, TypeScale.buttonL, Ink.onSeed, maxLines = 1)
    }
}

/**
 * A bordered action, at least [minHeightDp] tall. [onShelf] draws it in the shelf's colours,
 * [fullWidth] takes the full width, [primary] fills it with ink (a marked or leading choice), and a
 * button not [enabled] is faded and ignores taps.
 */
@Composable
fun SecondaryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    minHeightDp: Float = Control.c44,
    onShelf: Boolean = false,
    fullWidth: Boolean = false,
    primary: Boolean = false,
    enabled: Boolean = true,
) {
    val ink = (if (onShelf) Ink.shelfInk else Ink.ink).copy(alpha = if (enabled) 1f else 0.4f)
    val ground = if (onShelf) Ink.shelf else Ink.bg
    Box(
        modifier
            .then(if (fullWidth) Modifier.fillMaxWidth() else Modifier)
            .heightIn(min = minHeightDp.dp)
            .background(if (primary) ink else Color.Transparent)
            .border(Border.control.dp, ink)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = Spacing.s14.dp),
        contentAlignment = Alignment.Center,
    ) {
        TokenText(label, TypeScale.buttonM, if (primary) ground else ink, maxLines = 1)
    }
}

/** A quiet action: underlined [label], or on the accent fill when [filled]. */
@Composable
fun LinkButton(label: String, onClick: () -> Unit, modifier: Modifier = Modifier, filled: Boolean = false) {
    Box(
        modifier
            .heightIn(min = Control.c44.dp)
            .then(if (filled) Modifier.background(Ink.seed) else Modifier)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = if (filled) Spacing.s14.dp else 0.dp),
        contentAlignment = Alignment.Center,
    ) {
        TokenText(label, TypeScale.buttonM, if (filled) Ink.onSeed else Ink.ink, maxLines = 1, underline = !filled)
    }
}
