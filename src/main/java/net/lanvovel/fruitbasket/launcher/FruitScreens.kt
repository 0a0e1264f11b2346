/*
 * Builds the launcher's Compose screens: a first-run empty state, a Basket screen that lists the
 * built-in fruits and the ones still growing, and a per-fruit Library screen with a shelf of
 * games, a console panel and import buttons. Navigation and imports go through the LauncherUi
 * callbacks (pushFruit, back, requestImport, requestFolderImport). Game data and preferences come
 * from GameLauncher. The screens read prefs.version so a preference change recomposes them. Search
 * text, the growing-fruit notice, the Color filter and the shelf selection live in
 * rememberSaveable state, so they survive recreation. The matches and fold helpers give the Basket
 * search its accent- and case-insensitive substring matching.
 */
package net.lanvovel.fruitbasket.launcher

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.text.Normalizer
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.TypeScale
import net.lanvovel.fruitbasket.theme.TypeScaleExtra
import net.lanvovel.fruitbasket.ui.Glyph
import net.lanvovel.fruitbasket.ui.GlyphIcon
import net.lanvovel.fruitbasket.ui.PixelImage
import net.lanvovel.fruitbasket.ui.PrimaryButton
import net.lanvovel.fruitbasket.ui.Rule
import net.lanvovel.fruitbasket.ui.TokenText
import net.lanvovel.fruitbasket.ui.dashedBorder
import net.lanvovel.fruitbasket.ui.getSpriteRes
import net.lanvovel.fruitbasket.ui.tag
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import net.lanvovel.fruitbasket.ui.bottomRule
import androidx.compose.runtime.MutableState
import net.lanvovel.fruitbasket.ui.ToggleRow
import net.lanvovel.fruitbasket.ui.iconRes
import androidx.compose.foundation.layout.width
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import net.lanvovel.fruitbasket.library.counted
import net.lanvovel.fruitbasket.ui.ChipOption
import net.lanvovel.fruitbasket.ui.ChipRow
import net.lanvovel.fruitbasket.ui.SecondaryButton
import androidx.compose.ui.draw.clip
import net.lanvovel.fruitbasket.storage.Game
import net.lanvovel.fruitbasket.ui.CartridgeShape
import net.lanvovel.fruitbasket.library.RelativeDay
import net.lanvovel.fruitbasket.ui.FactRow
import net.lanvovel.fruitbasket.ui.breakableTitle
import net.lanvovel.fruitbasket.ui.getShelfSpriteRes

/**
 * First-run / empty state: three dashed drop zones, the headline task, one
 * primary button that requests the import, and the list of built-in fruits.
 */
@Composable
internal fun FirstRunScreen(launcher: GameLauncher, ui: LauncherUi) {
    // verticalScroll comes before padding, so the 16dp inset scrolls with the content instead of
    // staying fixed around the viewport.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .tag("firstRun"),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The three boxes share the row equally through weight(1f). They are only outlines, with
        // no content or click handling.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            repeat(3) {
                Box(Modifier.weight(1f).height(120.dp).dashedBorder(Ink.rule, 2f, 6f, 4f))
            }
        }

        TokenText("Add your games", TypeScaleExtra.heroL, Ink.ink)
        TokenText(
            "Pick Game Boy Advance, NES, Game Boy or Super Nintendo games. " +
                "They're copied into Fruit Basket and show up here on their own.",
            TypeScale.body,
            Ink.muted,
            Modifier.widthIn(max = 420.dp),
        )

        // The button only calls ui.requestImport. Picking and copying the files happen behind that
        // callback.
        PrimaryButton(
            "Add your games",
            onClick = ui.requestImport,
            modifier = Modifier.tag("firstRun.add"),
        )

        // The heading count and the rows below both come from Fruit.entries, so the number always
        // matches the rows shown.
        Column {
            TokenText(
                "Built in · ${Fruit.entries.size}",
                TypeScale.section,
                Ink.ink,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            // Each row opens that fruit through ui.pushFruit. The tag carries the fruit id so each
            // row can be told apart.
            Fruit.entries.forEach { fruit ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .clickable(role = Role.Button) { ui.pushFruit(fruit) }
                        .tag("firstRun.fruit.${fruit.id}"),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PixelImage(fruit.getSpriteRes(), Modifier.size(32.dp))
                    TokenText(fruit.title, TypeScale.nameS, Ink.ink)
                    // The extensions are joined with ", ." after a leading dot, so a list such as
                    // ["nes", "fds"] reads ".nes, .fds". weight(1f) lets this text take the spare
                    // width and pushes the chevron to the end.
                    TokenText(
                        "${fruit.consoles} · .${fruit.romExtensions.joinToString(", .")}",
                        TypeScale.dataS,
                        Ink.muted,
                        Modifier.weight(1f),
                    )
                    GlyphIcon(Glyph.CHEVRON, Ink.muted, size = 14.dp)
                }
                Rule()
            }
        }
    }
}

/** Basket screen. A search field narrows both the built-in fruits and the
 * fruits that are still growing. */
@Composable
fun BasketScreen(launcher: GameLauncher, ui: LauncherUi) {
  val prefs = launcher.prefs
  prefs.version // recompute after a visibility toggle
  // The MutableState object itself is kept, not a delegated String, because matches takes the
  // state and reads its value.
  val query = rememberSaveable { mutableStateOf("") }
  // Holds the title of the last growing patch tapped. null hides the notice panel.
  var growingInfo by rememberSaveable { mutableStateOf<String?>(null) }

  // The filter runs again on every recomposition. Built-in fruits match on title, consoles or any
  // extension, with extensions joined by spaces.
  val built = Fruit.entries.filter { matches(query, it.title, it.consoles, it.romExtensions.joinToString(" ")) }
  // Growing fruits match only on title and console, because they have no extensions here.
  val growing = GrowingFruit.entries.filter { matches(query, it.title, it.console) }

  Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(28.dp),
  ) {
    Column(
      Modifier.bottomRule(Ink.ink, 3f).padding(bottom = 15.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      TokenText("Basket", TypeScale.titleL, Ink.ink)
      // Typing writes to query. That recomposes the screen and reruns both filters above.
      FindField(
        value = query.value,
        onChange = { query.value = it },
        placeholder = "Fruit, console or .ext",
        modifier = Modifier.tag("basket.search"),
      )
    }

    // The update card appears only when an updater exists and its state reports an update. A null
    // updater or a null update shows nothing.
    launcher.updater?.takeIf { it.state.update != null }?.let { updater -> UpdateCard(updater) }

    // When the search leaves no built-in fruit, the whole section disappears, heading included.
    if (built.isNotEmpty()) {
      // Built-in fruits. A hidden fruit stays listed here, toggled off.
      Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
      // The heading counts the filtered list, not every entry.
      TokenText("Built in · ${built.size}", TypeScale.section, Ink.ink)
        for (fruit in built) {
          // This scans all launcher games once for each listed fruit to count the ones that belong
          // to it.
          val count = launcher.games.count { it.fruit == fruit }
          // shown is true when the fruit is absent from hiddenFruits. The toggle assigns a new
          // collection built with plus or minus instead of changing the old one: switching on
          // removes the fruit, switching off adds it.
          BuiltInCard(
            fruit,
            count,
            shown = fruit !in prefs.hiddenFruits,
            onShown = { on ->
              prefs.hiddenFruits =
                if (on) prefs.hiddenFruits - fruit else prefs.hiddenFruits + fruit
            },
            open = { ui.pushFruit(fruit) },
          )
        }
      }
    }

    if (growing.isNotEmpty()) {
      // Growing fruits sit on dashed "patches"; tapping one tells that it
      // arrives in an app update.
      Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
      // Like the built-in heading, this counts only the growing fruits that pass the search.
      TokenText("Still growing · ${growing.size}", TypeScale.section, Ink.ink)
        // Patches wrap three to a row: a grid, not a horizontal carousel.
        growing.chunked(3).forEach { rowFruits ->
          Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
          ) {
            // Worked example: seven growing fruits chunk into rows of 3, 3 and 1. The last row
            // then gets two weighted spacers.
            for (fruit in rowFruits) {
              Column(
                Modifier
                  .weight(1f)
                  .heightIn(min = 112.dp)
                  .dashedBorder(Ink.rule, strokeWidth = 1.5f, dash = 5f, gap = 4f)
                  .clickable(role = Role.Button) { growingInfo = fruit.title }
                  .padding(vertical = 10.dp)
                  .tag("basket.growing.${fruit.title}"),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterVertically),
              ) {
                PixelImage(fruit.icon, Modifier.size(44.dp), alpha = 0.7f)
                TokenText(fruit.title, TypeScale.nameXs, Ink.ink)
                TokenText(fruit.console, TypeScale.dataS, Ink.faded)
              }
            }
            // Keep every tile a third of the row wide on a short final row.
            repeat(3 - rowFruits.size) { Spacer(Modifier.weight(1f)) }
          }
        }
        // The notice sits below the grid. Tapping another patch replaces the title, and tapping
        // the notice sets growingInfo back to null, which closes it.
        growingInfo?.let { title ->
          TokenText(
            "$title is still growing — it'll arrive in an app update.",
            TypeScale.ui,
            Ink.ink,
            Modifier
              .fillMaxWidth()
              .background(Ink.panel)
              .border(2.dp, Ink.ink)
              .clickable { growingInfo = null }
              .padding(16.dp)
              .tag("basket.growingInfo"),
          )
        }
      }
    }

  }
}

// A blank query (after trimming spaces and dots) matches everything.
private fun matches(state: MutableState<String>, vararg hay: String): Boolean {
    // Whitespace is trimmed first, then dots at either end, so " .NES " becomes "nes" and matches
    // an extension stored without its dot. fold then removes accents and case.
    val q = fold(state.value.trim().trim('.'))
    if (q.isEmpty()) return true
    // Each haystack string is folded the same way, so the match is a plain substring test. For
    // example, "poke" finds "Pokémon".
    return hay.any { fold(it).contains(q) }
}

/**
 * Card for one built-in fruit. Only the upper row opens the fruit; the toggle row sits outside
 * that clickable area, so flipping it does not navigate.
 */
@Composable
private fun BuiltInCard(fruit: Fruit, gameCount: Int, shown: Boolean, onShown: (Boolean) -> Unit, open: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Ink.card)
            .border(1.dp, Ink.rule)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .clickable(role = Role.Button, onClick = open)
                .tag("basket.fruit." + fruit.id),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            PixelImage(fruit.iconRes, Modifier.size(56.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The first line shows the fruit's number and consoles in the seed colour.
                TokenText("No. ${fruit.number}  ${fruit.consoles}", TypeScale.cardNumber, Ink.seed)
                TokenText(fruit.title, TypeScale.nameM, Ink.ink)
                TokenText("built in \u00b7 core ${fruit.coreVersion}", TypeScale.dataS, Ink.muted)
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                TokenText(gameCount.toString(), TypeScale.nameM, Ink.ink)
                // Plural choice: exactly 1 gives "game", while 0 and any larger count give
                // "games".
                TokenText(if (gameCount == 1) "game" else "games", TypeScale.fieldLabel, Ink.muted)
            }
            GlyphIcon(Glyph.CHEVRON, Ink.muted, size = 14.dp)
        }
        // The toggle passes its new value straight to onShown, and the caller turns that into a
        // change to hiddenFruits.
        ToggleRow(
            label = "Show in Library", value = shown, onChange = onShown,
            modifier = Modifier.tag("basket.show." + fruit.id),
        )
    }
}

/**
 * Library for one fruit. It filters the launcher's games down to this fruit, optionally splits
 * Color and non-Color games for OLIVE, and tracks a selected game by file path. It then shows the
 * shelf, and below it either the selected game's console panel or the empty-state facts.
 */
@Composable
fun FruitLibraryScreen(fruit: Fruit, backTitle: String, launcher: GameLauncher, ui: LauncherUi) {
    val store = launcher.store
    val all = launcher.games.filter { it.fruit == fruit }
    // Keyed on fruit, so opening another fruit starts with no filter. null means all games, true
    // means Color only, false means non-Color only.
    var colorFilter by rememberSaveable(fruit) { mutableStateOf<Boolean?>(null) }
    // The filter applies only to OLIVE. For any other fruit a stored value is ignored and every
    // game is shown.
    val visible = if (fruit == Fruit.OLIVE && colorFilter != null) {
        all.filter { store.isColor(it) == colorFilter }
    } else {
        all
    }
    // The selection is kept as a path string, so it can be saved. It is keyed on fruit like the
    // filter.
    var selectedPath by rememberSaveable(fruit) { mutableStateOf<String?>(null) }
    // The selected game is used if it is still visible, otherwise the first visible game. So a
    // filter that hides the selection moves the panel to the first match, and an empty list gives
    // null.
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
            // The count covers all of this fruit's games, not the filtered list. The noun is
            // "cartridge" except for FIG and KUMQUAT, which use "game".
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
            // Worked example: five games with two Color ones give chips All 5, Game Boy 3 and
            // Color 2. The counts always come from all, not visible.
            val colorCount = all.count { store.isColor(it) }
            val chips = listOf(
                ChipOption(null, "All", all.size),
                ChipOption(false, "Game Boy", all.size - colorCount),
                ChipOption(true, "Color", colorCount),
            )
            // Picking a chip sets colorFilter. That recomputes visible, and current follows from
            // it.
            ChipRow(chips, selected = colorFilter, onSelected = { colorFilter = it }, modifier = Modifier.tag("fruitLibrary.gbChips"), true, "fruitLibrary.chip")
        }
        Shelf(fruit, visible, current, launcher) { selectedPath = it.file.path }
        // EmptyFacts also appears when games exist but the chosen chip hides all of them.
        if (current != null) Console(current, fruit, launcher) else EmptyFacts(fruit)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The add button gets primary styling only while the visible list is empty.
            SecondaryButton("Add games…", ui.requestImport, modifier = Modifier.tag("fruitLibrary.add"), onShelf = true, enabled = true, primary = visible.isEmpty())
            // Only FIG offers a folder import, next to the file import.
            if (fruit == Fruit.FIG) {
                Spacer(Modifier.width(8.dp))
                SecondaryButton("Add a folder…", ui.requestFolderImport, modifier = Modifier.tag("fruitLibrary.addFolder"), onShelf = true, enabled = true)
            }
            Spacer(Modifier.weight(1f))
            TokenText("${fruit.id} ${fruit.coreVersion}", TypeScale.dataS, Ink.shelfMuted)
        }
    }
}

// Shelf of cartridges, two per row, or empty slots when there are no games.
@Composable
private fun Shelf(fruit: Fruit, games: List<Game>, current: Game?, launcher: GameLauncher, select: (Game) -> Unit) {
    // Shelf grid. With no games it draws a 3 by 2 block of dashed empty slots, otherwise two
    // cartridges per row.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (games.isEmpty()) {
            // Three rows of empty slots; the first slot holds an add hint.
            repeat(3) { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    repeat(2) { col ->
                        Box(
                            Modifier
                                .weight(1f)
                                .height(112.dp)
                                .dashedBorder(Ink.shelfRule, strokeWidth = 1.5f, dash = 5f, gap = 4f),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (row == 0 && col == 0) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    TokenText("Empty", TypeScale.fieldLabel, Ink.shelfInk)
                                    // The hint names only the first extension in the fruit's list.
                                    TokenText("add .${fruit.romExtensions[0]} files", TypeScale.dataS, Ink.shelfMuted)
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Games pair up in order. An odd count leaves one game on the last row, and the spacer
            // below keeps it at half width.
            games.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    pair.forEach { game ->
                        val selected = game == current
                        Box(
                            Modifier
                                .weight(1f)
                                .height(96.dp)
                                .clip(CartridgeShape)
                                .background(Ink.coverToken(game.title).color)
                                .then(if (selected) Modifier.border(3.dp, Ink.shelfInk, CartridgeShape) else Modifier)
                                .clickable(role = Role.Button) { select(game) }
                                .semantics(mergeDescendants = false) { contentDescription = "${game.title} cartridge" }
                                .tag("fruitLibrary.cart.${game.title}"),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Only OLIVE cartridges show the system label from the store, above
                            // the title.
                            if (fruit == Fruit.OLIVE) {
                                TokenText(launcher.store.systemLabel(game), TypeScale.coverSystem, Ink.onCover.copy(alpha = 0.85f), Modifier.align(Alignment.TopStart).padding(8.dp))
                            }
                            TokenText(game.title, TypeScale.nameXs, Ink.onCover, Modifier.align(Alignment.BottomStart).padding(10.dp), maxLines = 2)
                        }
                    }
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun Console(game: Game, fruit: Fruit, launcher: GameLauncher) {
    // The play record gives the last-played time and the total play seconds shown below.
    val record = launcher.record(game)
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        TokenText("In the console", TypeScale.fieldLabel, Ink.shelfMuted)
        TokenText(
            breakableTitle(game.title), TypeScaleExtra.heroL, Ink.shelfInk,
            maxLines = 3, softBreak = true,
        )
        FactRow("Last played", RelativeDay.string(record.lastPlayedInstant), dense = true, onShelf = true)
        FactRow("Play time", RelativeDay.playTime(record.playSeconds), dense = true, onShelf = true)
        // Only OLIVE shows a Palette row. A Color game reports its own colours, and any other game
        // shows the palette stored in prefs for its relative path.
        if (fruit == Fruit.OLIVE) {
            // Color games use their own colours; other games show the chosen palette.
            val palette = if (launcher.store.isColor(game)) "Color game · its own colours"
                else launcher.prefs.palette(game.relativePath).title
            FactRow("Palette", palette, dense = true, onShelf = true)
        }
        FactRow("Saves", savesFact(fruit), dense = true, onShelf = true)
        // The label is "Play" while the record has no lastPlayed, otherwise "Continue". Either way
        // it calls launcher.play.
        PrimaryButton(
            if (record.lastPlayed == null) "Play" else "Continue",
            { launcher.play(game) },
            Modifier.tag("fruitLibrary.continue"),
            fullWidth = true,
        )
    }
}

/**
 * Save notes for each fruit. Four fruits have their own sentence, and every other fruit gets the
 * battery-save line built from its saveExtension.
 */
private fun savesFact(fruit: Fruit): String = when (fruit) {
    Fruit.COCONUT -> "A 2600 cartridge keeps no saves; save states still work."
    Fruit.STARFRUIT -> "The cartridge's save sits beside the game as .sav, the Controller Pak as .mpk."
    Fruit.FIG -> "Memory card 1 sits beside the game as .mcd."
    Fruit.KUMQUAT -> "Games save to the memory stick, one folder for every PSP game; Settings › Storage exports it."
    else -> "Battery saves sit beside the game as .${fruit.saveExtension}."
}

// Facts panel shown for a fruit whose shelf holds no games yet.
@Composable
private fun EmptyFacts(fruit: Fruit) {
    // Shown when there is no current game. It describes where games and saves live and how to add
    // them.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PixelImage(fruit.getShelfSpriteRes(), Modifier.size(96.dp))
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // shrinkToFit keeps a long title on its single allowed line instead of letting it
                // wrap.
                TokenText(fruit.title, TypeScaleExtra.heroXL, Ink.shelfInk, maxLines = 1, shrinkToFit = true)
                TokenText("Fruit Basket \u00B7 No. " + fruit.number, TypeScale.eyebrow, Ink.shelfSeed)
            }
        }
        FactRow("Games", fruit.title + "/games \u00B7 empty", onShelf = true)
        // STRAWBERRY is the only fruit whose row mentions a built-in BIOS. Every other fruit reads
        // just "Not needed".
        FactRow(
            "System program",
            if (fruit == Fruit.STRAWBERRY) "Not needed \u2014 built-in BIOS" else "Not needed",
            onShelf = true,
        )
        FactRow("Saves", savesFact(fruit), onShelf = true)
        // FIG, KUMQUAT, STARFRUIT and DURIAN have their own import notes. Any other fruit gets a
        // sentence built from its extensions, so ["a", "b"] gives "Add .a or .b files with Add
        // games…".
        TokenText(
            when (fruit) {
                Fruit.FIG ->
                    "Add a disc's .cue with its .bin files, an .iso, a zip, or a game's folder (with a folder per disc); they're copied into Fruit Basket."
                Fruit.KUMQUAT ->
                    "Add .iso, .cso or .chd images, .pbp or .elf homebrew, or a zip holding one; they're copied into Fruit Basket. Kumquat plays decrypted games only."
                Fruit.STARFRUIT ->
                    "Add .z64, .n64 or .v64 files, in any byte order, or a zip holding one; they're copied into Fruit Basket."
                Fruit.DURIAN ->
                    "Add MAME-style .zip sets (with a clone's parent zip too) or .neo files; zips are kept whole. No BIOS needed."
                else ->
                    "Add ." + fruit.romExtensions.joinToString(" or .") + " files with Add games\u2026; they're copied into Fruit Basket."
            },
            TypeScale.bodyS,
            Ink.shelfMuted,
        )
    }
}

// ---------- pure helpers ----------

/** Accent/case-insensitive folding so "pokemon" finds "Pokémon". */
private fun fold(s: String): String =
    Normalizer.normalize(s, Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "").lowercase()
