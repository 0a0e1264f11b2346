/*
 * Renders the game library as a Compose screen. It shows a header with the logo and a find toggle,
 * fruit filter chips with counts, an optional continue card and a sort/layout link, then the
 * visible games as a grid of cover tiles or a ruled list. LibraryScreen builds a LibraryQuery from
 * the launcher's prefs and the search text, and passes its results down to the tiles and rows.
 * Each tile and row keeps its own long-press menu state. Tapping a game presents a details sheet
 * through LauncherUi, and the menu or the continue card starts play through the launcher.
 */
package net.lanvovel.fruitbasket.launcher

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import net.lanvovel.fruitbasket.R
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.library.LibraryLayout
import net.lanvovel.fruitbasket.library.LibraryQuery
import net.lanvovel.fruitbasket.library.RelativeDay
import net.lanvovel.fruitbasket.storage.Game
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.LocalNight
import net.lanvovel.fruitbasket.theme.TypeScale
import net.lanvovel.fruitbasket.theme.style
import net.lanvovel.fruitbasket.ui.ChipOption
import net.lanvovel.fruitbasket.ui.ChipRow
import net.lanvovel.fruitbasket.ui.CoverView
import net.lanvovel.fruitbasket.ui.Glyph
import net.lanvovel.fruitbasket.ui.GlyphIcon
import net.lanvovel.fruitbasket.ui.LinkButton
import net.lanvovel.fruitbasket.ui.Rule
import net.lanvovel.fruitbasket.ui.TokenText
import net.lanvovel.fruitbasket.ui.bottomRule
import net.lanvovel.fruitbasket.ui.breakableTitle
import net.lanvovel.fruitbasket.ui.rememberPng
import net.lanvovel.fruitbasket.ui.tag

/**
 * Top-level library composable. When the launcher has no games it shows FirstRunScreen in place of
 * the library; this works as a return because both composables return Unit. Otherwise the filter,
 * sort, layout and hidden fruits come from prefs, and only the find state is local.
 */
@Composable
fun LibraryScreen(launcher: GameLauncher, ui: LauncherUi) {
    if (launcher.games.isEmpty()) return FirstRunScreen(launcher, ui)
    // Reading the version makes preference changes recompose the screen.
    val prefs = launcher.prefs; prefs.version
    // rememberSaveable keeps find mode and its text across configuration changes. Closing find
    // also clears the text (see the toggle passed to Header).
    var searching by rememberSaveable { mutableStateOf(false) }
    var search by rememberSaveable { mutableStateOf("") }
    // Rebuilt on every recomposition, so any change to prefs or the search text feeds straight
    // into apply, counts and continueGame.
    val query = LibraryQuery(prefs.filter, search, prefs.sort, prefs.hiddenFruits)
    val games = launcher.games
    // Remembered per launcher so that the same function reference reaches apply and continueGame
    // on each recomposition.
    val records = remember(launcher) { launcher::record }
    val visible = query.apply(games, records)
    // The counts come from the full game list, not from the filtered one, so each chip shows its
    // total whatever filter is active.
    val (allCount, counts) = query.counts(games)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Cover tiles are 150dp wide with 16dp gaps inside 16dp side padding.
        val columns = ((maxWidth.value - 32f + 16f) / 166f).toInt().coerceAtLeast(2)
        LazyColumn(Modifier.fillMaxSize().tag("library.list"), verticalArrangement = Arrangement.spacedBy(26.dp)) {
            item {
                Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(26.dp)) {
                    Header(searching, search, { search = it }, { searching = !searching; if (!searching) search = "" })
                    ChipRow(
                        listOf(ChipOption(null, "All", allCount)) + Fruit.entries.filter { it !in prefs.hiddenFruits }.map {
                            ChipOption(it, it.title, counts[it] ?: 0)
                        },
                        prefs.filter, { prefs.filter = it }, Modifier.tag("library.chips"), testTagPrefix = "library.chip"
                    )
                    // The continue card appears only while the search text is empty, and only if
                    // continueGame finds a game.
                    if (search.isEmpty()) {
                        query.continueGame(games, records)?.let { ContinueCard(it, launcher) { launcher.play(it) } }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TokenText("All games · ${visible.size}", TypeScale.section, Ink.ink, Modifier.weight(1f))
                        LinkButton("${prefs.sort.label} · ${prefs.layout.label}", { ui.present(LauncherSheet.Sort) }, Modifier.tag("library.sortLink"))
                    }
                    // The empty-state text tells apart an empty library view from a search with no
                    // matches.
                    if (visible.isEmpty()) TokenText(if (search.isEmpty()) "No games here yet." else "Nothing matches “$search”.", TypeScale.body, Ink.muted)
                }
            }
            if (prefs.layout == LibraryLayout.COVERS) {
                // Each lazy item is one row of up to `columns` tiles, keyed by the file path of
                // its first game. Spacers fill the last row so its tiles keep the same width. For
                // example, 5 games in 2 columns give chunks of 2, 2 and 1, and the last row gets
                // one spacer.
                items(visible.chunked(columns), key = { it.first().file.path }) { chunk -> Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) { for (game in chunk) CoverTile(game, launcher, ui, Modifier.weight(1f)); repeat(columns - chunk.size) { Spacer(Modifier.weight(1f)) } } }
            } else item {
                Column(Modifier.padding(horizontal = 16.dp)) { for (game in visible) { ListRow(game, launcher, ui); Rule() } }
            }
            item { Spacer(Modifier.height(80.dp)) }
        }
    }
}

@Composable
private fun Header(searching: Boolean, search: String, onSearch: (String) -> Unit, onToggle: () -> Unit) {
    Column(Modifier.fillMaxWidth().bottomRule(Ink.ink, 3f).padding(top = 8.dp, bottom = 15.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Chooses the night or day lockup drawable from LocalNight.
            Image(painterResource(if (LocalNight.current) R.drawable.lockup_night else R.drawable.lockup), "Fruit Basket", Modifier.height(30.dp))
            Spacer(Modifier.weight(1f))
            Box(
                Modifier.size(44.dp).border(2.dp, Ink.ink).clickable(role = Role.Button, onClick = onToggle)
                    .semantics { contentDescription = if (searching) "Close Find" else "Find" }.tag("library.find"),
                contentAlignment = Alignment.Center
            ) { GlyphIcon(if (searching) Glyph.CLOSE else Glyph.FIND, Ink.ink, size = 17.dp) }
        }
        if (searching) FindField(search, onSearch, "Title, fruit, console or .ext", Modifier.tag("library.search"))
    }
}

@Composable
fun FindField(value: String, onChange: (String) -> Unit, placeholder: String, modifier: Modifier = Modifier) {
    val ink = Ink.ink
    BasicTextField(
        value, onChange,
        modifier.fillMaxWidth().bottomRule(ink, 2f).padding(vertical = 8.dp),
        textStyle = TypeScale.find.style().copy(color = ink), singleLine = true,
        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.None, autoCorrectEnabled = false), cursorBrush = SolidColor(ink),
        decorationBox = { inner -> Box { if (value.isEmpty()) TokenText(placeholder, TypeScale.find, Ink.muted); inner() } }
    )
}

/**
 * Grid tile for one game. A tap opens the details sheet, and a long press sets the local menu flag
 * that GameMenu reads. The menu sits in the same Box so that it is anchored to the tile. The
 * accessibility label joins title, fruit and caption into one string.
 */
@Composable internal fun CoverTile(game: Game, launcher: GameLauncher, ui: LauncherUi, modifier: Modifier) {
    var menu by remember { mutableStateOf(false) }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.fillMaxWidth().heightIn(min = 226.dp).combinedClickable(
                onClick = { ui.present(LauncherSheet.GameDetails(game)) },
                onLongClick = { menu = true }
            ).semantics { contentDescription = "${game.title}, ${game.fruit.title}, ${caption(launcher, game)}" }.tag("library.cover.${game.title}"),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The cover image is loaded through rememberPng together with launcher.indexVersion.
            // The store supplies the system label drawn on the cover.
            CoverView(game, rememberPng(launcher.cover(game), launcher.indexVersion), Modifier.fillMaxWidth().height(190.dp), systemLabel = launcher.store.systemLabel(game))
            TokenText(game.title, TypeScale.nameXs, Ink.ink, maxLines = 1)
            TokenText(caption(launcher, game), TypeScale.dataS, Ink.muted, maxLines = 2)
        }
        GameMenu(menu, { menu = false }, game, launcher, ui)
    }
}

/**
 * List counterpart of CoverTile, with the same tap and long-press behaviour. It uses a compact
 * 40×52dp cover and puts the fruit and caption on a single line.
 */
@Composable private fun ListRow(game: Game, launcher: GameLauncher, ui: LauncherUi) {
    var menu by remember { mutableStateOf(false) }
    Box {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 64.dp).combinedClickable(onClick = { ui.present(LauncherSheet.GameDetails(game)) }, onLongClick = { menu = true }).tag("library.row.${game.title}"),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            CoverView(game, rememberPng(launcher.cover(game), launcher.indexVersion), Modifier.size(40.dp, 52.dp), compact = true)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                TokenText(game.title, TypeScale.nameS, Ink.ink, maxLines = 1)
                TokenText("${game.fruit.title} · ${caption(launcher, game)}", TypeScale.dataS, Ink.muted, maxLines = 1)
            }
        }
        GameMenu(menu, { menu = false }, game, launcher, ui)
    }
}

/**
 * Long-press menu for one game. Each item closes the menu before it plays the game or presents the
 * removal sheet.
 */
@Composable private fun GameMenu(expanded: Boolean, close: () -> Unit, game: Game, launcher: GameLauncher, ui: LauncherUi) {
    DropdownMenu(expanded, close, containerColor = Ink.panel) {
        DropdownMenuItem({ Text("Play") }, { close(); launcher.play(game) }, Modifier.tag("menu.play"))
        DropdownMenuItem({ Text("Remove from library…") }, { close(); ui.present(LauncherSheet.Remove(game)) }, Modifier.tag("menu.remove"))
    }
}

/**
 * Card for the game picked by continueGame. The whole row is one button that calls onPlay, and the
 * play square on the right is drawn only as decoration.
 */
@Composable private fun ContinueCard(game: Game, launcher: GameLauncher, onPlay: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        TokenText("Continue", TypeScale.section, Ink.ink)
        Row(
            Modifier.fillMaxWidth().background(Ink.panel).border(2.dp, Ink.ink).clickable(role = Role.Button, onClick = onPlay)
                .semantics { contentDescription = "Continue ${game.title}" }.tag("library.continue").padding(12.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            CoverView(game, rememberPng(launcher.cover(game), launcher.indexVersion), Modifier.size(52.dp, 64.dp), compact = true)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                TokenText("Last played", TypeScale.fieldLabel, Ink.muted)
                // breakableTitle is applied before the two-line limit, so a long title can wrap
                // rather than be cut after its first word.
                TokenText(breakableTitle(game.title), TypeScale.nameS, Ink.ink, maxLines = 2)
                TokenText("${game.fruit.title} · ${RelativeDay.string(launcher.record(game).lastPlayedInstant)}", TypeScale.dataS, Ink.muted)
            }
            Box(Modifier.size(48.dp).background(Ink.ink), contentAlignment = Alignment.Center) { GlyphIcon(Glyph.PLAY, Ink.bg, size = 18.dp) }
        }
    }
}

/**
 * Gives the relative day of the game's last play, or "not played yet" when the record has no
 * last-played instant.
 */
fun caption(launcher: GameLauncher, game: Game): String = launcher.record(game).lastPlayedInstant?.let { RelativeDay.string(it) } ?: "not played yet"
