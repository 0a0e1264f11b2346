package net.lanvovel.fruitbasket.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.library.counted
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.TypeScale
import net.lanvovel.fruitbasket.ui.ChipOption
import net.lanvovel.fruitbasket.ui.ChipRow
import net.lanvovel.fruitbasket.ui.SecondaryButton
import net.lanvovel.fruitbasket.ui.TokenText
import net.lanvovel.fruitbasket.ui.tag

@Composable
fun FruitLibraryScreen(fruit: Fruit, backTitle: String, launcher: GameLauncher, ui: LauncherUi) {
    val store = launcher.store
    val all = launcher.games.filter { it.fruit == fruit }
    // Both saved states are keyed by fruit, so switching fruit resets the filter and the
    // selection. Null means no filter.
    var colorFilter by rememberSaveable(fruit) { mutableStateOf<Boolean?>(null) }
    // The color filter applies only to OLIVE; other fruits always show the whole list.
    val visible = if (fruit == Fruit.OLIVE && colorFilter != null) {
        all.filter { store.isColor(it) == colorFilter }
    } else {
        all
    }
    // The selection is stored as a file path so it can survive a saved-state restore.
    var selectedPath by rememberSaveable(fruit) { mutableStateOf<String?>(null) }
    // If the saved path is filtered out or was never set, the first visible game is shown instead.
    // The result is null only when nothing is visible.
    val current = visible.firstOrNull { game -> game.file.path == selectedPath } ?: visible.firstOrNull()
    // Reading the version subscribes this screen to preference changes.
    launcher.prefs.version

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Ink.shelf)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .tag("fruitLibrary.${fruit.id}"),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .clickable(role = Role.Button) { ui.back() }
                    .semantics { contentDescription = "Back to $backTitle" }
                    .tag("fruitLibrary.back"),
                contentAlignment = Alignment.CenterStart,
            ) {
                TokenText("‹ $backTitle", TypeScale.buttonS, Ink.shelfInk)
            }
            TokenText("01", TypeScale.section, Ink.shelfSeed)
            TokenText("Library", TypeScale.nameM, Ink.shelfInk, maxLines = 1)
            // The count uses the full list, not the filtered one. FIG and KUMQUAT say "game";
            // every other fruit says "cartridge".
            TokenText(
                "${counted(all.size, if (fruit != Fruit.FIG && fruit != Fruit.KUMQUAT) "cartridge" else "game")} · ${fruit.title}/games",
                TypeScale.dataS,
                Ink.shelfMuted,
                modifier = Modifier.weight(1f).tag("fruitLibrary.subtitle"),
                maxLines = 2,
                textAlign = TextAlign.End,
            )
        }
        if (fruit == Fruit.OLIVE && all.isNotEmpty()) {
            // Chip counts come from the unfiltered list, so they stay the same whichever chip is
            // selected, and the "Game Boy" count is everything not counted as Color.
            val colorCount = all.count { store.isColor(it) }
            val chips = listOf(
                ChipOption(null, "All", all.size),
                ChipOption(false, "Game Boy", all.size - colorCount),
                ChipOption(true, "Color", colorCount),
            )
            ChipRow(chips, selected = colorFilter, onSelected = { colorFilter = it }, modifier = Modifier.tag("fruitLibrary.gbChips"), true, "fruitLibrary.chip")
        }
        Shelf(fruit, visible, current, launcher) { selectedPath = it.file.path }
        if (current != null) Console(current, fruit, launcher) else EmptyFacts(fruit)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This is the primary action whenever nothing is visible, which includes an OLIVE
            // filter that matches no games.
            SecondaryButton("Add games…", ui.requestImport, modifier = Modifier.tag("fruitLibrary.add"), enabled = true, primary = visible.isEmpty())
            if (fruit == Fruit.FIG) {
                Spacer(Modifier.width(8.dp))
                SecondaryButton("Add a folder…", ui.requestFolderImport, modifier = Modifier.tag("fruitLibrary.addFolder"), enabled = true)
            }
            Spacer(Modifier.weight(1f))
            TokenText("${fruit.id} ${fruit.coreVersion}", TypeScale.dataS, Ink.shelfMuted)
        }
    }
}
