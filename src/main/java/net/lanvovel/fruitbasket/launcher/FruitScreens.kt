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

/**
 * First-run / empty state: three dashed drop zones, the headline task, one
 * primary button that requests the import, and the list of built-in fruits.
 */
@Composable
internal fun FirstRunScreen(launcher: GameLauncher, ui: LauncherUi) {
    // Padding comes after verticalScroll, so it sits inside the scrolled content and scrolls with
    // it; swapping the order would pin the 16.dp inset to the viewport.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
            .tag("firstRun"),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            repeat(3) {
                // weight(1f) splits the width left after the two 10.dp gaps equally among the
                // three boxes. They have no click handler.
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

        PrimaryButton(
            "Add your games",
            onClick = ui.requestImport,
            modifier = Modifier.tag("firstRun.add"),
        )

        Column {
            // The count comes from Fruit.entries, so the header always matches the list below it.
            TokenText(
                "Built in · ${Fruit.entries.size}",
                TypeScale.section,
                Ink.ink,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            // Every row's tag embeds fruit.id, so tags stay distinct only while ids do. Each row
            // stays at least 56.dp tall and opens that fruit when tapped.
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
                    // The leading "." plus the separator prefix every extension: ["gba", "agb"]
                    // becomes ".gba, .agb". An empty list would show a lone ".". weight(1f) lets
                    // this text take the spare width, pushing the chevron to the end.
                    TokenText(
                        "${fruit.consoles} · .${fruit.romExtensions.joinToString(", .")}",
                        TypeScale.dataS,
                        Ink.muted,
                        Modifier.weight(1f),
                    )
                    GlyphIcon(Glyph.CHEVRON, Ink.muted, size = 14.dp)
                }
                // A rule follows every row, the last one included.
                Rule()
            }
        }
    }
}

// ---------- pure helpers ----------

/** Accent/case-insensitive folding so "pokemon" finds "Pokémon". */
private fun fold(s: String): String =
    Normalizer.normalize(s, Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "").lowercase()
