package net.lanvovel.fruitbasket.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.unit.dp
import net.lanvovel.fruitbasket.core.Fruit
import net.lanvovel.fruitbasket.theme.Ink
import net.lanvovel.fruitbasket.theme.TypeScale
import net.lanvovel.fruitbasket.ui.PetToggle
import net.lanvovel.fruitbasket.ui.PixelImage
import net.lanvovel.fruitbasket.ui.TokenText
import net.lanvovel.fruitbasket.ui.bottomRule
import net.lanvovel.fruitbasket.ui.dashedBorder
import net.lanvovel.fruitbasket.ui.tag

/** Basket screen. A search field narrows both the built-in fruits and the
 * fruits that are still growing. */
@Composable
fun BasketScreen(launcher: GameLauncher, ui: LauncherUi) {
  val prefs = launcher.prefs
  val version = prefs.version // recompute after a visibility toggle
  // rememberSaveable keeps the query and the open message through configuration changes.
  var query by rememberSaveable { mutableStateOf("") }
  var growingInfo by rememberSaveable { mutableStateOf<String?>(null) }

  // The query is trimmed and lowercased, then matched as a substring of any field, ignoring case.
  // A blank query keeps every entry, so " GB " matches any field containing "gb".
  fun matches(vararg fields: String): Boolean {
    val q = query.trim().lowercase()
    return q.isEmpty() || fields.any { q in it.lowercase() }
  }
  // Extensions are joined with spaces so a query like ".ext" is found. A query containing a space
  // can match across two adjacent extensions.
  val built = Fruit.entries.filter { matches(it.title, it.consoles, it.romExtensions.joinToString(" ")) }
  val growing = GrowingFruit.entries.filter { matches(it.title, it.console) }

  Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(28.dp),
  ) {
    Column(
      Modifier.bottomRule(Ink.ink, 3f).padding(bottom = 15.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      TokenText("Basket", TypeScale.titleL, Ink.ink)
      FindField(
        value = query,
        onValueChange = { query = it },
        placeholder = "Fruit, console or .ext",
        modifier = Modifier.tag("basket.search"),
      )
    }

    // The update card shows only when an updater exists and reports a pending update.
    launcher.updater?.takeIf { it.state.update != null }?.let { updater -> UpdateCard(updater) }

    if (built.isNotEmpty()) {
      // Built-in fruits. A hidden fruit stays listed here, toggled off.
      Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
      TokenText("Built in · ${built.size}", TypeScale.section, Ink.ink)
        for (fruit in built) {
          // This counts the whole game list once per listed fruit on every recomposition.
          val count = launcher.games.count { it.fruit == fruit }
          // The hidden set is reassigned as a new value rather than changed in place, so the prefs
          // setter sees every toggle.
          BuiltInCard(
            fruit,
            count,
            visible = fruit !in prefs.hiddenFruits,
            onVisibleChange = { on ->
              prefs.hiddenFruits =
                if (on) prefs.hiddenFruits - fruit else prefs.hiddenFruits + fruit
            },
            onClick = { ui.pushFruit(fruit) },
          )
        }
      }
    }

    // When the search filters out every growing fruit, the message is hidden but growingInfo keeps
    // its title. The message reappears once the list matches again.
    if (growing.isNotEmpty()) {
      // Growing fruits sit on dashed "patches"; tapping one tells that it
      // arrives in an app update.
      Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
      TokenText("Still growing · ${growing.size}", TypeScale.section, Ink.ink)
        // Patches wrap three to a row: a grid, not a horizontal carousel.
        growing.chunked(3).forEach { rowFruits ->
          Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
          ) {
            // weight(1f) splits the row evenly, so three patches take a third each. Seven fruits
            // make rows of 3, 3 and 1, and the last row gets two spacers.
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
        // Tapping another patch replaces the title, and tapping the message clears it.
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

/** A built-in fruit: tap to push it; the switch shows or hides it. */
@Composable
private fun BuiltInCard(
  fruit: Fruit,
  gameCount: Int,
  visible: Boolean,
  onVisibleChange: (Boolean) -> Unit,
  onClick: () -> Unit,
) {
  // The whole card is one touch target.
  Row(
    Modifier
      .fillMaxWidth()
      .dashedBorder(if (visible) Ink.ink else Ink.rule)
      .clickable(role = Role.Button, onClick = onClick)
      .padding(14.dp)
      .tag("basket.fruit.${fruit.title}"),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(14.dp),
  ) {
    PixelImage(fruit.icon, Modifier.size(34.dp))
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
      TokenText(fruit.title, TypeScale.nameS, if (visible) Ink.ink else Ink.faded)
      // With zero games, only the console name is shown.
      TokenText(
        fruit.console + if (gameCount > 0) " · $gameCount in basket" else "",
        TypeScale.dataS,
        Ink.faded,
      )
    }
    // The spacer pushes the toggle to the row's end.
    Spacer(Modifier.weight(1f))
    PetToggle(checked = visible, onCheckedChange = onVisibleChange)
  }
}
