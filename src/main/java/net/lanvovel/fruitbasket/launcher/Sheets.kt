/*
 * Compose sheets for the launcher: a game's detail page, its save slots, its per-game settings, a
 * remove confirmation and the library's sort and view options. Each sheet takes a GameLauncher and
 * reads the game record, state store, save files and prefs from it on every composition. Taps
 * either write to prefs at once, open another sheet through LauncherUi.present, or call the close
 * and callback lambdas the caller passes in. Local state is small: a refresh counter and an
 * open-menu slot in the saves sheet, a cheat-text draft in settings, and the remove toggle.
 */
package net.lanvovel.fruitbasket.launcher

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

import net.lanvovel.fruitbasket.core.DurianRegion
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.core.N64Pak
import net.lanvovel.fruitbasket.library.LibraryLayout
import net.lanvovel.fruitbasket.library.LibraryQuery
import net.lanvovel.fruitbasket.library.LibrarySort
import net.lanvovel.fruitbasket.library.RelativeDay
import net.lanvovel.fruitbasket.library.counted
import net.lanvovel.fruitbasket.render.ScaleMode
import net.lanvovel.fruitbasket.storage.Game
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.TypeScale
import net.lanvovel.fruitbasket.theme.style
import net.lanvovel.fruitbasket.ui.Eyebrow
import net.lanvovel.fruitbasket.ui.CoverView
import net.lanvovel.fruitbasket.ui.FactGrid
import net.lanvovel.fruitbasket.ui.FactRow
import net.lanvovel.fruitbasket.ui.LinkButton
import net.lanvovel.fruitbasket.ui.PaletteSwatch
import net.lanvovel.fruitbasket.ui.PrimaryButton
import net.lanvovel.fruitbasket.ui.RadioRow
import net.lanvovel.fruitbasket.ui.Rule
import net.lanvovel.fruitbasket.ui.SecondaryButton
import net.lanvovel.fruitbasket.ui.SegmentedControl
import net.lanvovel.fruitbasket.ui.StateSlotTile
import net.lanvovel.fruitbasket.ui.TokenText
import net.lanvovel.fruitbasket.ui.ToggleRow
import net.lanvovel.fruitbasket.ui.breakablePath
import net.lanvovel.fruitbasket.ui.breakableTitle
import net.lanvovel.fruitbasket.ui.getSlotAspect
import net.lanvovel.fruitbasket.ui.rememberPng
import net.lanvovel.fruitbasket.ui.tag

/** The save-slot date stamp — the time for today's saves, the date for older. */
fun slotTime(millis: Long, zone: ZoneId = ZoneId.systemDefault()): String {
  // Both the "is it today" test and the formatting use the same zone, so a save near midnight is
  // judged by the clock the user sees.
  val at = Instant.ofEpochMilli(millis).atZone(zone)
  // Only a save whose local date equals today's date in that zone shows a time. Anything earlier,
  // even from late yesterday, falls through to the month-and-day form.
  if (at.toLocalDate() == LocalDate.now(zone))
    // SHORT gives the locale's own hour-and-minute style, with or without an AM/PM marker.
    return at.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))
  // The pattern has no year, so a save from an earlier year shows only its month abbreviation and
  // day. The month name follows the default locale.
  return at.format(DateTimeFormatter.ofPattern("MMM d", Locale.getDefault()))
}

// ---------------------------------------------------------------------------
// Game detail — Play, Saves, Settings and Remove, then the facts as a ruled
// key–value grid.
// ---------------------------------------------------------------------------

@Composable
fun GameSheet(game: Game, launcher: GameLauncher, ui: LauncherUi, close: () -> Unit) {
  // The record supplies lastPlayed, lastPlayedInstant and playSeconds, which drive the Play
  // button's label and the first two fact rows.
  val record = launcher.record(game)
  val store = launcher.store
  // This is null when the game has no state store; the Saves button is then disabled, and its
  // count falls back to the battery save alone.
  val states = launcher.states(game)
  // One for an existing battery file plus one per non-null slot. For example, a battery file and
  // two filled slots give "Saves · 3"; with no store and no file the count is 0.
  val saveCount =
    (if (launcher.saveGame(game).saveFile.isFile) 1 else 0) +
      (states?.allInfo()?.count { it != null } ?: 0)
  // Read the version so the sheet follows each change.
  @Suppress("UNUSED_EXPRESSION") launcher.prefs.version
  // The sheet is closed before the game starts, so the launch does not happen underneath an open
  // sheet.
  val play = { close(); launcher.play(game) }
  // The whole sheet scrolls as one.
  val scroll = rememberScrollState()
  Column(
    Modifier.verticalScroll(scroll)
      .padding(horizontal = 16.dp)
      .padding(bottom = 20.dp),
    verticalArrangement = Arrangement.spacedBy(18.dp),
  ) {
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
      // The same system label is passed to the cover as is shown in the eyebrow text beside it.
      CoverView(
        game,
        rememberPng(launcher.cover(game), launcher.indexVersion),
        Modifier.size(width = 112.dp, height = 150.dp),
        systemLabel = store.systemLabel(game),
      )
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TokenText(
          "${store.systemLabel(game)} · ${game.fruit.title}",
          TypeScale.eyebrow,
          Ink.muted,
        )
        // breakableTitle prepares the title for line breaking. The title gets up to four balanced
        // lines before it is cut off.
        TokenText(
          breakableTitle(game.title),
          TypeScale.titleXl,
          Ink.ink,
          maxLines = 4,
          balanced = true,
        )
      }
    }
    // A Durian game missing its parent set says so here.
    launcher.durianMissingParent(game)?.let { parent ->
      TokenText(
        "Needs $parent in Durian/games",
        TypeScale.bodyS,
        Ink.muted,
        Modifier.tag("game.needsParent"),
      )
    }
    // This counts as encrypted only when kumquatInfo returns info whose flag is true; a null
    // result, as for every non-Kumquat game, leaves it false.
    val encrypted = launcher.kumquatInfo(game)?.encrypted == true
    // A game never played reads "Play" and a played one reads "Continue"; both run the same
    // close-then-launch lambda.
    PrimaryButton(
      if (record.lastPlayed == null) "Play" else "Continue",
      play,
      Modifier.tag("game.continue"),
      minHeightDp = 56f,
    )
    Row(
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // The button is disabled without a state store, because SavesSheet returns before drawing
      // anything in that case.
      SecondaryButton(
        "Saves · $saveCount",
        { ui.present(LauncherSheet.Saves(game)) },
        Modifier.weight(1f).tag("game.saves"),
        fullWidth = true,
        enabled = states != null,
      )
      SecondaryButton(
        "Settings…",
        { ui.present(LauncherSheet.GameSettings(game)) },
        Modifier.weight(1f).tag("game.settings"),
        fullWidth = true,
      )
    }
    // Remove does not delete anything here; it opens the confirmation sheet, where the saves
    // choice is made.
    LinkButton("Remove", { ui.present(LauncherSheet.Remove(game)) }, Modifier.tag("game.remove"))

    // Each fact is a composable lambda, so optional rows are simply left out of the list and the
    // grid draws only the ones added.
    FactGrid(
      buildList<@Composable () -> Unit> {
        add { FactRow("Last played", RelativeDay.string(record.lastPlayedInstant)) }
        // playSeconds is handed to RelativeDay.playTime for display.
        add { FactRow("Play time", RelativeDay.playTime(record.playSeconds)) }
        // The path gets break points so a long relative path can wrap inside the grid cell.
        add {
          FactRow(
            "File",
            game.relativePath.breakablePath(),
            breakBetween = true,
          )
        }
        add { FactRow("Saves", "Beside the game") }
        // An encrypted Kumquat image cannot be played by this build.
        if (encrypted) add {
          FactRow("Status", "Unsupported")
        }
        // The pak shown is the per-game choice from prefs, keyed by the game's relative path, the
        // same key GameSettingsSheet writes.
        if (game.fruit == Fruit.STARFRUIT) add {
          FactRow(
            "Pak",
            launcher.prefs.n64Pak(game.relativePath).label,
          )
        }
        // For Olive games, a color game gets a fixed "None" palette row and a non-color game gets
        // the live swatch. Other fruits get no palette row.
        if (game.fruit == Fruit.OLIVE)
          if (store.isColor(game)) add {
            FactRow("Palette", "None (Game Boy Color game)")
          } else add {
            // The swatch shows the colors the palette maps to.
            val active = launcher.prefs.palette(game.relativePath)
            FactRow(
              "Palette",
              content = {
                Row(
                  horizontalArrangement = Arrangement.spacedBy(8.dp),
                  verticalAlignment = Alignment.CenterVertically,
                ) {
                  PaletteSwatch(active, Modifier.size(width = 48.dp, height = 14.dp))
                  TokenText(active.title, TypeScale.bodyS, Ink.ink)
                }
              },
            )
          }
        // The fruit links to its own library.
        add {
          // The row is a button with at least a 44 dp touch height, and it switches to this game's
          // fruit library.
          FactRow(
            "Fruit",
            content = {
              Box(
                Modifier.heightIn(min = 44.dp)
                  .clickable(role = Role.Button) { ui.openFruitLibrary(game.fruit) }
                  .tag("game.openLibrary"),
                contentAlignment = Alignment.CenterStart,
              ) {
                TokenText(
                  "${game.fruit.title} · Library ›",
                  TypeScale.ui,
                  Ink.ink,
                  underline = true,
                )
              }
            },
          )
        }
      }
    )
  }
}

// ---------------------------------------------------------------------------
// Saves — four state slots and the battery save; a game without a state store
// shows nothing.
// ---------------------------------------------------------------------------

@Composable
fun SavesSheet(game: Game, launcher: GameLauncher, load: (Int) -> Unit) {
  // Without a state store the sheet renders nothing at all, not even the battery save row.
  val states = launcher.states(game) ?: return
  val save = launcher.saveGame(game)
  // Bumping this counter is the only thing that makes the remembered slot list re-read the store.
  var refresh by remember { mutableIntStateOf(0) }
  // The slot list is cached until refresh changes. Without the bump after a delete, the deleted
  // slot would keep its old thumbnail and time.
  val slots = remember(refresh) { states.allInfo() }
  // Tap loads a saved slot; a long press opens its menu.
  var pickFor by remember { mutableStateOf<Int?>(null) }
  Column(
    Modifier.verticalScroll(rememberScrollState())
      .padding(horizontal = 20.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
  ) {
    TokenText("Saves", TypeScale.titleM, Ink.ink)
    // chunked(2) turns slots 1 to 4 into [1, 2] and [3, 4], so the grid is two rows of two tiles.
    for (row in (1..4).chunked(2)) {
      Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        for (slot in row) {
          // Slots are numbered from 1 and the list from 0, so slot 3 reads index 2.
          val info = slots[slot - 1]
          Box(Modifier.weight(1f)) {
            // Empty slots get a null thumbnail and a null time; filled ones show slotTime of their
            // savedAt.
            StateSlotTile(
              slot,
              aspect = getSlotAspect(game),
              thumbnail = rememberPng(info?.thumbnail, info?.savedAt),
              savedAt = info?.let { slotTime(it.savedAt) },
              isSelected = false,
              modifier =
                Modifier.combinedClickable(
                    onLongClick = { if (info != null) pickFor = slot },
                    onClick = { if (info != null) load(slot) },
                  )
                  .tag("saves.slot.$slot"),
            )
            // Every tile has its own menu, but only the one whose slot equals pickFor is expanded,
            // so at most one menu is open.
            DropdownMenu(
              expanded = pickFor == slot,
              onDismissRequest = { pickFor = null },
              containerColor = Ink.shelf,
            ) {
              DropdownMenuItem(
                text = {
                  TokenText("Load state $slot", TypeScale.ui, Ink.shelfInk)
                },
                onClick = {
                  pickFor = null
                  load(slot)
                },
              )
              DropdownMenuItem(
                text = {
                  TokenText("Delete state $slot", TypeScale.ui, Ink.shelfSeed)
                },
                onClick = {
                  pickFor = null
                  states.delete(slot)
                  refresh++
                },
                modifier = Modifier.tag("saves.delete.$slot"),
              )
            }
          }
        }
      }
    }
    // The row reports only whether the battery file exists, with its file name when it does.
    FactRow(
      "Battery save",
      if (save.saveFile.isFile) "${save.saveFile.name}, beside the game" else "none yet",
      stacked = true,
    )
    // The Controller Pak file sits beside the game like the battery save.
    if (game.fruit == Fruit.STARFRUIT)
      FactRow(
        "Controller Pak",
        if (save.controllerPakFile.isFile)
          "${save.controllerPakFile.name}, beside the game"
        else "none yet",
        stacked = true,
      )
  }
}

// ---------------------------------------------------------------------------
// Settings — per-game overrides: the screen scale for every game, plus the
// fruit's own settings where it has any.
// ---------------------------------------------------------------------------

@Composable
fun GameSettingsSheet(game: Game, launcher: GameLauncher) {
  // Every control here writes its pref at once; there is no save or apply step in the sheet.
  val prefs = launcher.prefs
  // Re-read the settings on each version bump so the selected rows follow.
  @Suppress("UNUSED_EXPRESSION") prefs.version

  Column(
    Modifier.verticalScroll(rememberScrollState())
      .padding(horizontal = 16.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
  ) {
    TokenText("Settings", TypeScale.titleM, Ink.ink)
    TokenText(game.title, TypeScale.dataS, Ink.muted)

    Column {
      Eyebrow("Screen", Modifier.padding(bottom = 8.dp))
      // A null override means no per-game scale. The "Use the default" row is compared against
      // null, so it is selected whenever nothing is set.
      val override = prefs.scaleModeOverride(game.relativePath)
      listOf(
          null to "Use the default",
          ScaleMode.INTEGER to "Integer",
          ScaleMode.FILL to "Fill",
        )
        .forEach { (mode, label) ->
          RadioRow(
            label,
            selected = override == mode,
            onClick = { prefs.setScaleModeOverride(game.relativePath, mode) },
            modifier = Modifier.tag("gameSettings.scale.${mode?.id ?: "default"}"),
          )
          Rule()
        }
    }

    // The Durian machine: board type, region and free play.
    if (game.fruit == Fruit.DURIAN) {
      // The machine settings are read once per composition. Each control writes a copy with one
      // field changed, so the next edit depends on the version read above to pick up this fresh
      // value.
      val machine = prefs.durianMachine(game.relativePath)
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Eyebrow("Machine")
        SegmentedControl(
          options = listOf(false to "MVS", true to "AES"),
          selected = machine.aes,
          onSelect = { prefs.setDurianMachine(game.relativePath, machine.copy(aes = it)) },
          modifier = Modifier.tag("gameSettings.system"),
        )
        // The region choices list every DurianRegion entry in declaration order, labelled by each
        // entry's title.
        SegmentedControl(
          options = DurianRegion.entries.map { it to it.title },
          selected = machine.region,
          onSelect = { prefs.setDurianMachine(game.relativePath, machine.copy(region = it)) },
          modifier = Modifier.tag("gameSettings.region"),
        )
        ToggleRow(
          "Free play",
          value = machine.freePlay,
          onChange = {
            prefs.setDurianMachine(game.relativePath, machine.copy(freePlay = it))
          },
          modifier = Modifier.tag("gameSettings.freePlay"),
        )
        TokenText(
          "An MVS is the arcade board (coins, attract mode); an AES the home console. The region picks the game's language. Applied the next time the game starts.",
          TypeScale.bodyS,
          Ink.muted,
        )
      }
    }

    // The Kiwi controller: the six-button pad, per game.
    if (game.fruit == Fruit.KIWI) {
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Eyebrow("Controller")
        // The toggle reads and writes the per-game six-button flag directly, keyed by relative
        // path.
        ToggleRow(
          "6-button pad",
          value = prefs.sixButton(game.relativePath),
          onChange = { prefs.setSixButton(game.relativePath, it) },
          modifier = Modifier.tag("gameSettings.sixButton"),
        )
        TokenText(
          "The Avenue Pad 6 adds III to VI. Only for games made for it; others can misread it. Applied the next time the game starts.",
          TypeScale.bodyS,
          Ink.muted,
        )
      }
    }

    // The Starfruit controller pak: one accessory at a time, per game.
    if (game.fruit == Fruit.STARFRUIT) {
      Column {
        Eyebrow("Controller pak", Modifier.padding(bottom = 8.dp))
        val pak = prefs.n64Pak(game.relativePath)
        // The options are listed explicitly, which fixes the order: Controller, Rumble, then none.
        for (option in listOf(N64Pak.CONTROLLER, N64Pak.RUMBLE, N64Pak.NONE)) {
          RadioRow(
            option.label,
            selected = pak == option,
            onClick = { prefs.setN64Pak(game.relativePath, option) },
            modifier = Modifier.tag("gameSettings.pak.${option.key}"),
          )
          Rule()
        }
        TokenText(
          "The Controller Pak keeps saves for games that use one; the Rumble Pak shakes the controller, or the phone. Applied the next time the game starts.",
          TypeScale.bodyS,
          Ink.muted,
          Modifier.padding(top = 8.dp),
        )
      }
    }

    // Custom cheat codes, one per line, kept upper-case.
    if (game.fruit == Fruit.CRABAPPLE) {
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Eyebrow("Cheats")
        // The draft is seeded once from prefs and then owns the field's text. Later changes to the
        // stored cheats are not read back into it while it is remembered.
        val draft = remember { mutableStateOf(prefs.cheatsText(game.relativePath)) }
        BasicTextField(
          value = draft.value,
          onValueChange = {
            draft.value = it.uppercase()
            prefs.setCheatsText(game.relativePath, draft.value)
          },
          textStyle = TypeScale.data.style().copy(color = Ink.ink),
          cursorBrush = SolidColor(Ink.ink),
          keyboardOptions =
            KeyboardOptions(
              capitalization = KeyboardCapitalization.Characters,
              autoCorrectEnabled = false,
            ),
          modifier =
            Modifier.fillMaxWidth()
              .heightIn(min = 120.dp)
              .border(1.5.dp, Ink.ink)
              .padding(10.dp)
              .tag("gameSettings.cheats"),
        )
        TokenText(
          "One Game Genie code (6 or 8 letters), AAAA:VV or AAAA?CC:VV per line. Applied the next time the game starts.",
          TypeScale.bodyS,
          Ink.muted,
        )
      }
    }
    // This keeps some space below the last section at the end of the scroll.
    Spacer(Modifier.height(8.dp))
  }
}

// ---------------------------------------------------------------------------
// Remove — deleting the saves and states too is a separate choice.
// ---------------------------------------------------------------------------

@Composable
fun RemoveSheet(game: Game, launcher: GameLauncher, close: () -> Unit, removed: () -> Unit) {
  // The default is off, so a plain Remove keeps the saves and states unless the toggle is turned
  // on.
  val alsoSaves = remember { mutableStateOf(false) }
  Column(
    Modifier.padding(horizontal = 20.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
  ) {
    TokenText("Remove ${game.title}?", TypeScale.titleM, Ink.ink)
    TokenText(
      "The game file is deleted from Fruit Basket.",
      TypeScale.body,
      Ink.muted,
    )
    ToggleRow(
      "Also delete saves and states",
      value = alsoSaves.value,
      onChange = { alsoSaves.value = it },
      modifier = Modifier.tag("remove.alsoSaves"),
    )
    PrimaryButton(
      "Remove",
      {
        // The game is removed first, then this sheet closes, then the caller's removed callback
        // runs, for example to leave a game page that no longer has a game.
        launcher.remove(game, alsoSaves.value)
        close()
        removed()
      },
      Modifier.tag("remove.confirm"),
    )
    // Cancel only closes the sheet and changes nothing.
    LinkButton("Cancel", close, Modifier.tag("remove.cancel"))
  }
}

// ---------------------------------------------------------------------------
// Sort — changes take effect live; Show closes the sheet.
// ---------------------------------------------------------------------------

@Composable
fun SortSheet(launcher: GameLauncher, close: () -> Unit) {
  val prefs = launcher.prefs
  // The Show count tracks the live query — a changed sort re-reads it.
  @Suppress("UNUSED_EXPRESSION") prefs.version
  // The count runs the library query with the current filter, sort and hidden fruits against every
  // game, looking up each game's record. Because of the version read it is recomputed after each
  // sort change.
  val shown =
    LibraryQuery(prefs.filter, "", prefs.sort, prefs.hiddenFruits)
      .apply(launcher.games, launcher::record).size
  Column(
    Modifier.verticalScroll(rememberScrollState())
      .padding(horizontal = 16.dp),
    verticalArrangement = Arrangement.spacedBy(20.dp),
  ) {
    TokenText("Sort and view", TypeScale.titleM, Ink.ink)
    Column {
      Eyebrow("Sort", Modifier.padding(bottom = 8.dp))
      // Choosing a sort sets prefs.sort at once; the library and the count above follow without
      // any confirm step.
      LibrarySort.entries.forEach { mode ->
        RadioRow(
          mode.label,
          selected = prefs.sort == mode,
          onClick = { prefs.sort = mode },
          modifier = Modifier.tag("sort.${mode.id}"),
        )
        Rule()
      }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
      Eyebrow("View")
      // The layout segment writes prefs.layout directly, like the sort rows.
      SegmentedControl(
        LibraryLayout.entries.map { it to it.label },
        selected = prefs.layout,
        onSelect = { prefs.layout = it },
        modifier = Modifier.tag("sort.layout"),
      )
    }
    // Show only closes the sheet; the choices were already stored as they were made.
    PrimaryButton(
      "Show ${counted(shown, "game")}",
      close,
      Modifier.tag("sort.show"),
    )
  }
}
