package net.lanvovel.fruitbasket.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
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

/** A hairline divider across the full width. */
@Composable
fun Rule() {
    Box(Modifier.fillMaxWidth().height(Border.hairline.dp).background(Ink.rule))
}

/**
 * One fact: its [name] and either a [value] or its own [content]. [stacked] puts the value under
 * the name, [dense] packs the row tighter, [onShelf] uses the shelf's colours, and
 * [breakBetween] lets a long value (a breakable path) wrap onto as many lines as it needs.
 */
@Composable
fun FactRow(
    name: String,
    value: String? = null,
    dense: Boolean = false,
    onShelf: Boolean = false,
    stacked: Boolean = false,
    breakBetween: Boolean = false,
    content: (@Composable () -> Unit)? = null,
) {
    val muted = if (onShelf) Ink.shelfMuted else Ink.muted
    val ink = if (onShelf) Ink.shelfInk else Ink.ink
    val pad = Modifier.padding(vertical = if (dense) Spacing.s2.dp else Spacing.s10.dp)
    val shown: @Composable (Modifier) -> Unit = { m ->
        Box(m) {
            if (content != null) content()
            else if (value != null) {
                TokenText(value, if (dense) TypeScale.data else TypeScale.bodyS, ink, maxLines = if (breakBetween) Int.MAX_VALUE else 2)
            }
        }
    }
    if (stacked) {
        Column(pad.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            TokenText(name, TypeScale.fieldLabel, muted)
            shown(Modifier)
        }
    } else {
        Row(pad.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TokenText(name, TypeScale.fieldLabel, muted, Modifier.width(112.dp))
            shown(Modifier.weight(1f))
        }
    }
}

/** Fact rows, each under a rule, with a closing rule. */
@Composable
fun FactGrid(rows: List<@Composable () -> Unit>) {
    Column(Modifier.fillMaxWidth()) {
        for (row in rows) {
            Rule()
            row()
        }
        Rule()
    }
}

/**
 * An on/off switch: a square knob that sits left when off and right, on an ink fill, when on.
 * With a null [onCheckedChange] it only shows the state (the row around it takes the taps).
 */
@Composable
fun SquareSwitch(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?, onShelf: Boolean = false) {
    val ink = if (onShelf) Ink.shelfInk else Ink.ink
    val ground = if (onShelf) Ink.shelf else Ink.bg
    Box(
        Modifier
            .then(
                if (onCheckedChange != null) Modifier.toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange)
                else Modifier
            )
            .size(Control.c40.dp, 22.dp)
            .background(if (checked) ink else Color.Transparent)
            .border(Border.control.dp, ink)
            .padding(4.dp),
        contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Box(Modifier.size(14.dp).background(if (checked) ground else ink))
    }
}

/** A labelled switch: the whole row toggles [value]. [onShelf] uses the shelf's colours. */
@Composable
fun ToggleRow(
    label: String,
    value: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    onShelf: Boolean = false,
) {
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = Control.c46.dp)
            .toggleable(value, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TokenText(label, TypeScale.ui, if (onShelf) Ink.shelfInk else Ink.ink, Modifier.weight(1f))
        SquareSwitch(value, null, onShelf)
    }
}

/** One choice of several: a round mark, the [label] and its [supporting] line, then [trailing]. */
@Composable
fun RadioRow(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    supporting: String? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = Control.c46.dp)
            .selectable(selected, role = Role.RadioButton, onClick = onClick)
            .padding(vertical = Spacing.s8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.s12.dp),
    ) {
        Box(Modifier.size(18.dp).border(Border.control.dp, Ink.ink, CircleShape), contentAlignment = Alignment.Center) {
            if (selected) Box(Modifier.size(10.dp).background(Ink.ink, CircleShape))
        }
        Column(Modifier.weight(1f)) {
            TokenText(label, TypeScale.ui, Ink.ink)
            if (supporting != null) TokenText(supporting, TypeScale.dataS, Ink.muted)
        }
        trailing?.invoke()
    }
}

/**
 * A row of [options] (value to title), one of them [selected]; a tap on another calls
 * [onSelect]. Each segment is at least [minHeightDp] dp tall; [onShelf] uses the shelf's colours.
 */
@Composable
fun <T> SegmentedControl(
    options: List<Pair<T, String>>,
    selected: T,
    onSelect: (T) -> Unit,
    modifier: Modifier = Modifier,
    minHeightDp: Float = Control.c40,
    onShelf: Boolean = false,
) {
    val ink = if (onShelf) Ink.shelfInk else Ink.ink
    val ground = if (onShelf) Ink.shelf else Ink.bg
    Row(modifier.fillMaxWidth().border(Border.control.dp, ink)) {
        for ((value, title) in options) {
            val on = value == selected
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = minHeightDp.dp)
                    .background(if (on) ink else Color.Transparent)
                    .selectable(on, role = Role.Tab) { onSelect(value) }
                    .padding(horizontal = Spacing.s6.dp),
                contentAlignment = Alignment.Center,
            ) {
                TokenText(title, TypeScale.buttonS, if (on) ground else ink, maxLines = 1)
            }
        }
    }
}

/**
 * A scrolling row of filter chips, each with its title and count; the chip whose value is
 * [selected] is filled. Each chip is tagged "[testTagPrefix].<title>". [onShelf] uses the
 * shelf's colours.
 */
@Composable
fun <T> ChipRow(
    options: List<ChipOption<T>>,
    selected: T,
    onSelected: (T) -> Unit,
    modifier: Modifier = Modifier,
    onShelf: Boolean = false,
    testTagPrefix: String,
) {
    val ink = if (onShelf) Ink.shelfInk else Ink.ink
    val ground = if (onShelf) Ink.shelf else Ink.bg
    Row(
        modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(Spacing.s8.dp),
    ) {
        for (option in options) {
            val on = option.value == selected
            val text = if (on) ground else ink
            Row(
                Modifier
                    .heightIn(min = Control.c36.dp)
                    .background(if (on) ink else Color.Transparent)
                    .border(Border.control.dp, ink)
                    .selectable(on, role = Role.Tab) { onSelected(option.value) }
                    .padding(horizontal = Spacing.s12.dp)
                    .tag("$testTagPrefix.${option.title}"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.s6.dp),
            ) {
                TokenText(option.title, TypeScale.buttonS, text, maxLines = 1)
                option.count?.let { TokenText(it.toString(), TypeScale.badge, text, maxLines = 1) }
            }
        }
    }
}
